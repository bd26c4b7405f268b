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
import android.content.res.AssetManager;
import android.content.res.Resources;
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
 * The control buttons registered in onCreate call onClick, while PlaylistAdapter reports row taps
 * through onItemClick and builds row menus through onCreateItemContextMenu, whose picks arrive in
 * onContextItemSelected.
 */
public class Audio540200 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   /**
    * Text for the track info dialog (dialog 2), filled by showTrackInfo for live streams and by
    * the listener helpers for other items; each is written to the saved state and read back in
    * onCreate so a recreated dialog shows the same fields, and an empty or null field hides its
    * heading, line view and text.
    */
   String infoTitle;
   String infoAlbum;
   String infoArtist;
   String infoYear;
   String infoShoutcast;
   String infoDescription;
   /**
    * Vertical scroll of the info dialog's ScrollView; captured in onSaveInstanceState only while
    * dialog 2 is showing, reset to 0 when new info arrives, and applied in onPrepareDialog by a
    * posted scrollTo.
    */
   int infoScrollY;
   /**
    * Item whose info the progress dialog (dialog 3) is fetching; set before showDialog(3), read by
    * onPrepareDialog, cleared when the fetch ends or is cancelled, and saved as a Parcelable so a
    * recreated activity starts the fetch again. A non-null value restored in onCreate also forces
    * the playlist load to use a max age of 0.
    */
   AudioItem pendingItem;
   /**
    * The running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
    * it with interruption.
    */
   TrackInfoTask infoTask;
   /**
    * Compared with a stream URI by differsFromLastBad; when equal, onPrepareDialog skips the
    * StreamInfoTask and shows empty stream info at once. volatile makes a write from any thread
    * visible to the main thread that reads it; the value is also carried across recreation in the
    * saved state.
    */
   volatile String lastBadHtml;

   /**
    * True while dialog 2 is meant to show; set by showTrackInfo, cleared by the dialog's OK button
    * and cancel, it gates field filling in onPrepareDialog and scroll capture in
    * onSaveInstanceState, and makes onCreate load the playlist with max age 0.
    */
   boolean showingTrackInfo;
   private CacheRequest retainedCache;

   /**
    * Both are created in onCreate; playTrack, updateMediaUi, the click handlers and the receivers
    * call recyclerView.getAdapter() without a null check, so they rely on onCreate having found
    * R.id.recycler.
    */
   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;

   /**
    * Obtained in onCreate; onStart registers the service, ringtone and playlist receivers on it
    * and onStop unregisters them, so these broadcasts are only handled between the two.
    */
   private LocalBroadcastManager localBroadcastManager;
   private static boolean sFirstRun = true;

   /**
    * -1 until onCreate asks AppDefaults for the app name resource; both share paths pass it to
    * AppDefaults.getAppName for the fallback listening_to text.
    */
   int appNameRes = -1;

   /**
    * Views looked up lazily on first use and then cached; onStop nulls titleView and seekBar, and
    * playTrack nulls titleView, so the next update finds them again with findViewById.
    */
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView titleView;
   private TextView currentTimeView;
   private TextView totalTimeView;

   /**
    * Root of dialog 2's layout, inflated once in onCreateDialog; onPrepareDialog fills its fields
    * and onSaveInstanceState reads its scroll offset.
    */
   private View infoDialogView;

   // Audio Service
   private AudioService audioService;
   private PlayerType streamMode = PlayerType.STREAM;
   /**
    * serviceBound turns true in onServiceConnected and false on disconnect or in onStop;
    * bindPending is raised whenever bindService is called and lowered only in onStop. onStart
    * binds only when both are false, and onStop unbinds when either is true, so a bind still in
    * flight is released as well.
    */
   private boolean serviceBound = false;
   private boolean bindPending = false;
   /**
    * Holds bindService's result from onStart and is set true again on connection; onStop unbinds
    * only when it is true and then clears it.
    */
   private boolean cacheBound;

   /**
    * Last text passed to setTrackTitle, kept even when the title view is absent; several places
    * compare it with the no_track string to decide whether the title may be replaced or blanked,
    * and it is restored from the saved state.
    */
   private String statusText;

   /**
    * The list this activity shows. It can be replaced by the service's own instance on connection,
    * by a list built from resources in onCreate, or by the manager's loaded or expanded list; it
    * is null until one of these happens, and most methods check for that.
    */
   private Playlist playlist;

   /**
    * All start true; the context menu offers an entry only when its flag is set, and
    * onContextItemSelected checks the same flag again before acting. shareActionEnabled instead
    * decides whether the toolbar share item is kept.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;

   /**
    * Visibility phase for the paused-time blink; each tick of blinker shows the time when true,
    * hides it when false, then flips it.
    */
   private boolean blinkState = false;

   // store the color here so it can be referenced when the Play button is clicked
   private int activeColor = -0x20000001;
   /**
    * Like activeColor, a starting value only; applyThemeColors in onCreate replaces both colors
    * before any icon is tinted with them.
    */
   private int inactiveColor = -0x20000001;
   /**
    * Vibrant toolbar color from onToolbarSwatchReady, used as the control bar background.
    */
   private int toolbarColor;

   private boolean configChanging;

   /**
    * True when Playlist.isExpandable reports the resource arrays as expandable. It makes onCreate
    * load through the manager, onStop save, and onRestart reload or re-expand; it is carried
    * across recreation in the saved state.
    */
   private boolean playlistExpandable;
   /**
    * When true, the next refreshAdapter or service connection starts track 0 and then clears it;
    * onCreate resets it to false.
    */
   private boolean autoPlayPending;

   private PlaylistManagerReceiver playlistReceiver;

   /**
    * The refresh menu item, or null when the menu does not exist yet or refreshNeeded removed it.
    * progressRunning records that showRefreshAction asked for progress before the item existed, so
    * onCreateOptionsMenu can show it later; it is also saved across recreation.
    */
   private MenuItem refreshItem;
   private boolean progressRunning;

   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists in
    * onCreate and restored from the saved state.
    */
   private boolean refreshNeeded;

   /**
    * Created with the activity on the main thread, so it posts to the main looper; onPrepareDialog
    * and showTrackInfo post their dialog work through it.
    */
   private final Handler handler = new Handler();

   /**
    * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
    * under the "material" key.
    */
   private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
   private int displayRotation = -1;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation;
    * -1 means none. The service connection or refreshAdapter consumes it once and resets it to -1.
    */
   private int autoPlayTrack = -1;
   /**
    * The request code (1 ringtone, 2 notification, 3 alarm) and playlist index of a ringtone
    * request waiting on a confirm dialog, the write-settings screen or the runtime permission
    * result; -1 means nothing is waiting, and each outcome path resets both.
    */
   private int pendingRequestCode = -1;
   private int pendingRingtoneType = -1;

   /**
    * Non-null while registered; onStart creates and registers each only when null, and onStop
    * unregisters and nulls it, so no receiver is registered twice.
    */
   private SetRingtoneReceiver ringtoneReceiver;
   private AudioServiceReceiver audioReceiver;
   /**
    * Cancelled and dropped in onStop when present.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * Set on connection to the cache service and null before it; the cache menu actions fall back
    * to service intents while it is null.
    */
   private AudioCacheService cacheService;
   /**
    * One Toast reused by showToast, so consecutive shuffle and repeat messages go through the same
    * Toast object.
    */
   private Toast toast = null;

   /**
    * Reconciles the activity with the playback service each time the bind completes.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         // audioService is null-checked before each use below.
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;

         // Refreshes seek bar, times and title before the playlist is reconciled, so the first
         // paint reflects whichever list the service held at connect time.
         updateMediaUi();

         // A pause that happened while unbound left no blink running, so it is restarted when the
         // service is paused on this list.
         if (audioService != null && isPlayingQueue()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
               if (blinker != null) {
                  blinker.start();
               }
            }
         }

         // Reconciliation and autoplay need both a list and a service; with no list yet, the
         // autoplay fields wait for refreshAdapter after the playlist arrives.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // If the service's playlist is empty then send it the one we've got.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoResume(false);
            }
            else {
               // Adopting the service's instance keeps its current index and player state. When
               // the lists differ nothing changes: the service keeps its own list, and
               // isPlayingQueue then reports false for this screen.
               if (playlist.isSameAs(servicePlaylist) == true) {
                  // We're in sync.  Switch to the service's playlist
                  // so it can continue playing where it left off.
                  playlist = servicePlaylist;

                  audioService.startIndex = 0;
                  audioService.setAutoResume(false);

                  // The adapter is pointed at the adopted instance so rows show the service's
                  // selection.
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }

            // The launch track plays only if the service is stopped, or paused on a different
            // list; if it is playing anything, or paused on this list, the request is dropped.
            // Example: autoPlayTrack 2 with the service paused on this list leaves playback
            // untouched and resets the index to -1.
            if (autoPlayTrack >= 0) {
               if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }

         // Icons are refreshed here because getShuffleMode and getRepeatMode can fall back to the
         // service, which is only now available.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the flag drops; audioService keeps pointing at the old instance until onDestroy
         // clears it.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // Runs on each connection, so after every onStart rebind the service gets switchToFile
         // with audio_cache.dat and then requestMergeAndDelete with Audio540200_cache.dat, in that
         // order.
         ServiceBinder cacheBinder = (ServiceBinder) service;
         cacheService = (AudioCacheService) cacheBinder.serviceRef.get();

         cacheBound = true;
         cacheService.switchToFile("audio_cache.dat");
         cacheService.requestMergeAndDelete("Audio540200_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         retainedCache = null;
      }
   };

   // Toggles the current time text on and off while playback is paused
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         // Each tick toggles the current time text; showCurrentTime stops the timer and then
         // forces the text visible, so stopping never leaves it hidden.
         if (currentTimeView != null) {
            if (blinkState) {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkState = !blinkState;
         }
      }
   });

   /**
    * Applies a shuffle mode to both playlists, the icon and the preferences. The activity list is
    * reshuffled on each switch to SHUFFLE; the service list, which may be the very same object
    * after reconciliation, is reshuffled only when hasSameOrder reports false for the activity
    * list, or when there is no activity list.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // set a new shuffle order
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
            if (playlist != null) {
               if (servicePlaylist.hasSameOrder(playlist) == false) {
                  servicePlaylist.shuffle();
               }
            }
            else {
               servicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIcon(shuffleMode);

      // Stored as the enum name and read back with valueOf by loadSavedShuffleMode; commit writes
      // synchronously, so the mode is persisted before the toast shows.
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null) {
            prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
            prefsEditor.commit();
         }
      }

      // Menu paths pass null and stay silent; the shuffle button passes a message.
      if (message != null) {
         if (message.length() > 0) {
            showToast(message);
         }
      }
   }

   /**
    * SEQUENTIAL resets the drawable and keeps the inactive tint; SHUFFLE keeps the current
    * drawable and tints it with activeColor; any other value resets the drawable with the inactive
    * tint and returns before the shared tint call.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      int color = inactiveColor;
      ImageButton shuffleButton;
      Resources res;

      shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               res = getResources();
               shuffleButton.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
               break;
            case SHUFFLE:
               color = activeColor;
               break;
            default:
               res = getResources();
               shuffleButton.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
               return;
         }
         shuffleButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The service is set first, then the activity list, so both agree before the icon and
    * preference change; the mode is stored under REPEAT_MODE as its enum name.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIcon(repeatMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null) {
            prefsEditor.putString("REPEAT_MODE", repeatMode.name());
            prefsEditor.commit();
         }
      }

      if (message != null) {
         if (message.length() > 0) {
            showToast(message);
         }
      }
   }

   /**
    * ONE_TRACK swaps to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with activeColor
    * from the shared tint call, OFF with inactiveColor.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView repeatButton;
      Resources res;
      int color = inactiveColor;

      repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         switch (repeatMode) {
            case OFF:
               res = getResources();
               repeatButton.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
               break;
            case ONE_TRACK:
               res = getResources();
               repeatButton.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = activeColor;
               break;
            case ALL_TRACKS:
               res = getResources();
               repeatButton.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = activeColor;
               break;
            default:
               res = getResources();
               repeatButton.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
               return;
         }
         repeatButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Shows pause only when asked to and the service holds this list; otherwise play. Example:
    * showPause true while the service plays another list still shows play. Each button is looked
    * up once and cached.
    */
   private void updateControls(boolean showPause) {
      boolean isPlaying = (showPause == true && isPlayingQueue() == true);
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlaying == true) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlaying == true) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Only list identity through isSameAs counts, not playback state: a stopped service that still
    * holds a matching list yields true, and a missing service or playlist yields false.
    */
   private boolean isPlayingQueue() {
      boolean isPlaying = false;
      if (audioService != null && playlist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         isPlaying = playlist.isSameAs(servicePlaylist);
      }
      return (isPlaying);
   }

   /**
    * False without a bound cache service or with a null or empty name; otherwise the file at the
    * service's path for that name must exist on disk.
    */
   private boolean isCachedFilePresent(String fileName) {
      return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
   }

   /**
    * Hands a newly loaded or expanded playlist to the service. When the service holds some other
    * list (not the same as newPlaylist), it returns early and
    * nothing is sent. Otherwise the new list replaces the service's and takes over its current
    * track and playback state. With no service playlist yet, the new list is sent as is. It does
    * nothing when the service or newPlaylist is null.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service already holds this exact object, the index work is skipped and only
            // the player state is copied.
            if (servicePlaylist != newPlaylist) {
               if (servicePlaylist.isSameAs(newPlaylist) == false) {
                  return;
               }
               // Keep the service's current track selected in the new playlist
               int index = servicePlaylist.getCurrentIndex();
               // The service list's own index is trusted only when it points at the service's
               // current item; otherwise the current item is looked up in the new list, first by
               // equality and then by URI. Example: the current item has URI U and the new list
               // holds U at position 4, so 4 is selected; with no match the new list keeps its own
               // selection.
               if (index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false) {
                  AudioItem current = audioService.getCurrentItem();
                  if (current != null) {
                     index = newPlaylist.indexOf(current);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(current.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new list takes over the service's playback state whenever the service had a
            // list, including when it is the same object.
            newPlaylist.playerState = audioService.getState();
         }
         // Reached when the service had no list, the same object, or a matching one; startIndex
         // goes back to 0 as on every hand-off in this class.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Starts a full rebuild by the manager: a list carrying only id, source, modes and owner class
    * is put in the manager's static slot before the EXPAND intent goes out with the four resource
    * array ids and the JSON file name. The result comes back as PLAYLIST_EXPANDED, and the spinner
    * shown here is hidden by that broadcast, by ERROR_EXPANDING or by onStop.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540200.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540200_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

      builder.id = "Audio540200/playlist_21";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = this.getClass().getName();

      Audio540200_PlaylistManager.setCurrentPlaylist(builder.build());

      intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540200_track_files);
      intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540200_track_titles);
      intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540200_track_descriptions);
      intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540200_track_types);
      intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540200_playlist.json");
      intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshAction();
   }

   /**
    * Asks the manager to read the saved JSON list, passing the max age as MAX_AGE_MILLISECS;
    * onCreate passes 86400000 (24 hours) or 0 while a track info dialog is pending, and onRestart
    * passes 86400000. Success arrives as PLAYLIST_LOADED, while PLAYLIST_NOT_LOADED makes the
    * receiver expand instead.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540200.PlaylistManager.action.LOAD", null, this, Audio540200_PlaylistManager.class);
      intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540200_playlist.json");
      intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Creates the adapter on the first call and swaps its list afterwards, then scrolls to the
    * saved position. A pending autoplay runs only when the service is stopped or paused on another
    * list, and is consumed either way; with audioService still null the autoplay fields stay set
    * for the connection callback.
    */
   private void refreshAdapter() {
      if (recyclerView == null) {
         return;
      }

      int arrangement = R.layout.audio_list_row_audio540200;
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, arrangement));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      restoreListPosition();
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean sameList = playlist.isSameAs(servicePlaylist);
            if (audioService.isStopped() == true || (audioService.isPaused() == true && sameList == false)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
         }
         else if (autoPlayPending == true) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean sameList = playlist.isSameAs(servicePlaylist);
            if (audioService.isStopped() == true || (audioService.isPaused() == true && sameList == false)) {
               playTrack(0);
            }
            autoPlayPending = false;
         }
      }
   }

   /**
    * Named preferences file holding the shuffle and repeat modes; the list position lives in the
    * activity's own getPreferences file instead.
    */
   private SharedPreferences getPrefs() {
      return (getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", MODE_PRIVATE));
   }

   /**
    * The saved preference wins; since loadSavedRepeatMode returns OFF when nothing is stored, the
    * playlist and service fallbacks apply only when getPrefs returns null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         }
         else {
            if (audioService != null) {
               repeatMode = audioService.getRepeatMode();
            }
            else {
               repeatMode = Playlist.RepeatMode.OFF;
            }
         }
      }
      return (repeatMode);
   }

   /**
    * Same precedence for shuffle: the saved value, SEQUENTIAL when none is stored, and the
    * playlist or service only without preferences.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         }
         else {
            if (audioService != null) {
               shuffleMode = audioService.getShuffleMode();
            }
            else {
               shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
         }
      }

      return (shuffleMode);
   }

   /**
    * A stored name that matches no RepeatMode constant makes valueOf throw
    * IllegalArgumentException; the same holds for the shuffle mode below.
    */
   private Playlist.RepeatMode loadSavedRepeatMode() {
      Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         String prefValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(prefValue);
      }
      else {
         repeatMode = null;
      }
      return (repeatMode);
   }

   private Playlist.ShuffleMode loadSavedShuffleMode() {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         String prefValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         shuffleMode = Playlist.ShuffleMode.valueOf(prefValue);
      }
      else {
         shuffleMode = null;
      }
      return (shuffleMode);
   }

   /**
    * Reads listIndex from this activity's preferences, 0 when never saved, and scrolls there.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   /**
    * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for example
    * with an empty list, and that is stored as 0. The list's player state and current index go
    * into the same commit.
    */
   private void saveListPosition() {
      if (layoutManager != null) {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
               prefsEditor.putInt("listIndex", listIndex);

               if (playlist != null) {
                  prefsEditor.putString("playerState", playlist.playerState.name());
                  int currentTrack = playlist.getCurrentIndex();
                  prefsEditor.putInt("currentTrack", currentTrack);
               }

               prefsEditor.commit();
            }
         }
      }
   }

   /**
    * Before API 23 there is no runtime write-settings grant, so the answer is true.
    */
   private boolean canWriteSettings() {
      boolean result = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      }
      return (result);
   }

   /**
    * Remembers the request, then asks the user; OK opens the system write-settings screen for this
    * package with request code 50, and onActivityResult resumes from the pending fields. The
    * negative button, any other button and cancelling all clear them.
    */
   private void requestWriteSettingsPermission(int reqCode, final int ringtoneType) {
      pendingRequestCode = reqCode;
      pendingRingtoneType = ringtoneType;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                     Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     writeSettingsIntent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                     startActivityForResult(writeSettingsIntent, 50);
                     break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE: {
                     pendingRequestCode = -1;
                     pendingRingtoneType = -1;
                     break;
                  }
                  default: {
                     pendingRequestCode = -1;
                     pendingRingtoneType = -1;
                     break;
                  }
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingRequestCode = -1;
               pendingRingtoneType = -1;
            }
         }
      );
   }

   /**
    * Last permission step before setAsRingtone. Without WRITE_EXTERNAL_STORAGE it either explains
    * first, when the system says a rationale should be shown, or requests directly; the answer
    * reaches onRequestPermissionsResult under the same request code. With the permission held, the
    * request code picks the ringtone type and ringtoneType is passed on as the playlist index.
    */
   private void ensureStoragePermission(final int reqCode, final int ringtoneType) {
      pendingRequestCode = reqCode;
      pendingRingtoneType = ringtoneType;

      int hasPermission;
      hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (hasPermission != PackageManager.PERMISSION_GRANTED) {
         boolean shouldShowRationale;
         shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE);

         if (shouldShowRationale) {

            // Show an explanation to the user before requesting the permission again.
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dlg, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                           ActivityCompat.requestPermissions(Audio540200.this,
                              new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                              pendingRequestCode);
                           break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                           pendingRequestCode = -1;
                           pendingRingtoneType = -1;
                           break;
                        }
                        default: {
                           pendingRequestCode = -1;
                           pendingRingtoneType = -1;
                           break;
                        }
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     pendingRequestCode = -1;
                     pendingRingtoneType = -1;
                  }
               }
            );
         } else {

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               reqCode);
         }
      } else {
         // 1, 2 and 3 match the context menu groups for ringtone, notification and alarm; any
         // other code does nothing but still clears the pending fields.
         switch (reqCode) {
            case 1: {
               setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case 2: {
               setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case 3: {
               setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
               break;
            }
         }
         pendingRequestCode = -1;
         pendingRingtoneType = -1;
      }
   }

   /**
    * Checks run in order and stop at the first failure with a toast: storage mounted, playlist
    * present, index valid, not a live stream, and for TYPE_RINGTONE a cellular radio. The work
    * itself is handed to SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts
    * SetRingtoneReceiver receives and ignores.
    */
   private void setAsRingtone(int itemIndex, final int typeOfRingtone) {
      if (isExternalStorageMounted() == false) {
         String errorMessage = getString(R.string.unable_to_set_no_external_storage,
               getRingtoneTypeName(typeOfRingtone));
         Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist == null) {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      AudioItem selectedItem = null;
      if (playlist.isValidIndex(itemIndex) == true) {
         selectedItem = playlist.getItem(itemIndex);
      }
      if (selectedItem == null) {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }

      if (selectedItem.type.isLiveStream() == true) {
         String errorMessage = getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(typeOfRingtone));
         Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
         return;
      }

      if (hasCellularRadio() == false && typeOfRingtone == RingtoneManager.TYPE_RINGTONE) {
         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         return;
      }

      // The conversion takes a while, so it is handed off to a service.
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", selectedItem);
      intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", typeOfRingtone);
      startService(intent);
   }

   /**
    * Only the three RingtoneManager types are accepted; setAsRingtone passes nothing else, and any
    * other value throws IllegalArgumentException.
    */
   private String getRingtoneTypeName(int typeOfRingtone) {
      String typeName = "";
      switch (typeOfRingtone) {
         case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + Integer.toString(typeOfRingtone));
      }
      return (typeName);
   }

   /**
    * Moves the activity list to index, then starts the service on it. The selection changes before
    * the adapter lookup, so when the adapter yields no item the selection has still moved and the
    * method returns without playing; nothing plays while audioService is null.
    */
   private void playTrack(int index) {
      // switch the playlist to the newly selected track
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      AudioItem item = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
         item = adapter.getItem(index);
      }
      if (item == null) {
         return;
      }

      if (audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;

         audioService.setAutoResume(false);
         // The play action comes from the service and the target class from the bound instance;
         // TRACK_INDEX carries the chosen index.
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);

         startService(intent);

         // Nulling titleView makes the next setTrackTitle look the view up again, which also lets
         // updateMediaUi replace the title.
         titleView = null;
         // When not yet bound, the same play intent is used to bind and the connection callback
         // refreshes the UI; when bound, the UI refreshes now.
         if (serviceBound == false) {
            bindPending = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
         }
         else {
            updateMediaUi();
         }
      }
   }

   /**
    * statusText changes even when the view cannot be found, so comparisons and the saved state
    * still see the latest title.
    */
   private void setTrackTitle(String newTitle) {
      statusText = newTitle;

      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(newTitle);
      }
   }

   private void setCurrentTimeText(String newText) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(newText);
      }
   }

   private void setTotalTimeText(String newText) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(newText);
      }
   }

   /**
    * Repaints the player area from the service. When the service is absent or holds another list,
    * the bar is disabled and zeroed, times read 0:00, the title shows no_track and rows are
    * redrawn. Otherwise the bar's max is the duration, and a position of -1 shows as 0 and 0:00.
    */
   private void updateMediaUi() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar == null) {
         return;
      }

      if (audioService != null && isPlayingQueue() == true) {
         seekBar.setEnabled(true);
         if (audioService.hasTrack() == true) {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);

            // Replaced only when titleView is not cached, no title was ever set, or the title is
            // the no_track placeholder.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) == true) {
               setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            if (position != -1) {
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
               seekBar.setProgress(0);
               setCurrentTimeText("0:00");
            }

            int totalTime = audioService.getDuration();
            if (totalTime != -1) {
               setTotalTimeText(TimeFormatter.format(totalTime));
            }
            else {
               setTotalTimeText("0:00");
            }
            // Starts the once-a-second updates; progressRunnable keeps reposting itself while the
            // service plays.
            if (audioService.isPlaying() == true) {
               seekBar.postDelayed(progressRunnable, 1000);
            }
         }
         else {
            // Show no track info yet
            seekBar.setProgress(0);
         }
         // The listener is installed again on each call. Only user drags seek, and only while the
         // service holds this list; the time text follows the thumb either way.
         seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {

               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                  if (fromTouch == true && audioService != null) {
                     if (isPlayingQueue() == true) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }

            });

         // Passing isPlaying means a paused or preparing service shows the play button here.
         updateControls(audioService.isPlaying());
      }
      else {
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updateControls(false);
         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         setTrackTitle(getString(R.string.no_track));
         showCurrentTime();
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }

   }

   /**
    * Stopping the blink may leave the text hidden mid-cycle, so it is forced visible afterwards.
    */
   private void showCurrentTime() {
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * A primaryColor of -1 means take the primary color of the toolbar theme when that attribute
    * resolves; inactiveColor is the theme's secondary color, falling back to activeColor. Play,
    * pause, previous, next, title and times get activeColor; shuffle and repeat start with
    * inactiveColor until their icons are updated.
    */
   private void applyThemeColors(int primaryColor) {
      ImageView imageView;

      if (primaryColor != -1) {
         activeColor = primaryColor;
      }
      else {
         int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
         }
      }
      inactiveColor = activeColor;

      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
      }

      imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      TextView textView;
      textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }

      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }

      imageView = (ImageView)findViewById(R.id.prev);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)findViewById(R.id.next);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }

   }

   /**
    * Builds the PendingIntent sent with an autoplay cache download: a PLAY intent for AudioService
    * carrying the track index, player type 0, playlist id, the manager's action prefix, the title
    * if any, and a nested PendingIntent that reloads the playlist file. Each PendingIntent takes
    * its own RequestCodes.next() value, so it is not matched to an earlier one whose intent
    * differs only in extras.
    */
   private PendingIntent buildCacheAutoplayIntent(AudioItem item, int trackIndex) {
      int requestCode = RequestCodes.next();

      Intent intent = null;
      Playlist playlist;
      String trackTitle;

      playlist = this.playlist;
      trackTitle = item.title;
      intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null, this, AudioService.class);
      intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
      if (playlist != null) {
         intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", playlist.id);
      }
      intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX", Audio540200_PlaylistManager.getActionPrefix());
      if (trackTitle != null && trackTitle.isEmpty() == false) {
         intent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", trackTitle);
      }
      Intent loadIntent = Audio540200_PlaylistManager.createLoadIntent(this, "Audio540200_playlist.json");
      intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

      PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
      return (playIntent);
   }

   /**
    * The manager receives the list through its static slot, set before the SAVE intent is sent;
    * the resulting PLAYLIST_SAVED broadcast is ignored by the receiver.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540200.PlaylistManager.action.SAVE", null, this, Audio540200_PlaylistManager.class);
      intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540200_playlist.json");
      Audio540200_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * One OnClickListener serves both buttons and tells them apart by which; the cancel listener
    * covers back or a touch outside.
    */
   private void showConfirmDialog(String message,
         DialogInterface.OnClickListener dialogListener,
         DialogInterface.OnCancelListener cancelListener) {
      AlertDialog.Builder builder;

      builder = new AlertDialog.Builder(this);
      builder.setMessage(message)
         .setPositiveButton(R.string.ok, dialogListener)
         .setNegativeButton(R.string.cancel, dialogListener)
         .setOnCancelListener(cancelListener);
      builder.create().show();
   }

   /**
    * Null or empty messages are ignored; the first call creates the shared Toast with empty text
    * and later calls only change its text.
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

   /**
    * Yields "audio_event".
    */
   private static String getEventKey() {
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio540200_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return ("Audio");
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return (false);
   }

   /**
    * Parent activity class names come from a string array resource.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return (getResources().getStringArray(R.array.activity_000_classes));
   }

   @Override
   protected boolean isDetailActivity() {
      return (false);
   }

   @Override
   protected boolean isParentReachable() {
      return(navigationHelper.isReachable(this, "material"));
   }

   @Override
   protected boolean isToolbarEnabled() {
      return (true);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Only request 50, the write-settings screen, is handled. The result code is ignored and the
    * permission is checked directly; when granted with a request still pending, the flow continues
    * with the storage permission step, and when not granted the pending fields are cleared.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case 50:
            if (canWriteSettings() == true) {
               if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                  ensureStoragePermission(pendingRequestCode, pendingRingtoneType);
               }
            }
            else {
               pendingRequestCode = -1;
               pendingRingtoneType = -1;
            }
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View v) {
      if (v == null) {
         return;
      }
      switch (v.getId()) {
         case R.id.play:
            if (audioService != null) {
               // The service takes this list before the play intent, so play targets the
               // activity's list even if the service held another; the start track is the list's
               // current index, or 0 without a list.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;

               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               int startIndex = 0;
               if (playlist != null) {
                  startIndex = playlist.getCurrentIndex();
               }
               intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", startIndex);
               intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
               startService(intent);

               getEventKey();
               getActivityTitleForAnalytics();
            }
            break;

         case R.id.pause:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;

         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;

         // Previous and next go to the service only while it holds this list; otherwise they just
         // move the selection in the activity list and redraw rows without playing, or toast when
         // there is no list.
         case R.id.prev:
            if (isPlayingQueue() == true) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else {
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
            break;

         case R.id.next:
            if (isPlayingQueue() == true) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else {
               if (playlist != null) {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
            break;

         case R.id.indicator_shuffle: {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            switch (shuffleMode) {
               case SEQUENTIAL: {
                  shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                  String message = getString(R.string.audio_shuffle_is_on);
                  setShuffleMode(shuffleMode, message);
                  break;
               }
               // Any mode other than SEQUENTIAL counts as on, so the next press turns shuffle off.
               default: {
                  shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                  String message = getString(R.string.audio_shuffle_is_off);
                  setShuffleMode(shuffleMode, message);
                  break;
               }
            }
            break;
         }

         case R.id.indicator_repeat: {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF, each with
            // its own toast.
            switch (repeatMode) {
               case OFF: {
                  String message = getString(R.string.repeating_current_song);
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                  break;
               }
               case ONE_TRACK: {
                  String message = getString(R.string.repeating_all_songs);
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                  break;
               }
               case ALL_TRACKS: {
                  String message = getString(R.string.repeat_is_off);
                  setRepeatMode(Playlist.RepeatMode.OFF, message);
                  break;
               }
            }
            break;
         }

         default:
            break;
      }
   }

   /**
    * The item id is the row's playlist index and the group id the command; an id of -1 goes to the
    * superclass. Every handled group returns true, even when it ends up doing nothing.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      final int itemId = item.getItemId();
      if (itemId == -1) {
         return super.onContextItemSelected(item);
      }

      final int groupId = item.getGroupId();
      Intent intent = null;
      switch (groupId) {
         // Groups 1 to 3 share one flow: without write-settings access the user is sent to the
         // system screen first, then the storage permission step runs, then setAsRingtone with the
         // matching type.
         case 1: {
            if (ringtoneMenuEnabled == true) {
               if (canWriteSettings() == true) {
                  ensureStoragePermission(1, itemId);
               }
               else {
                  requestWriteSettingsPermission(1, itemId);
               }
            }
            break;
         }
         case 2: {
            if (notificationMenuEnabled == true) {
               if (canWriteSettings() == true) {
                  ensureStoragePermission(2, itemId);
               }
               else {
                  requestWriteSettingsPermission(2, itemId);
               }
            }
            break;
         }
         case 3: {
            if (alarmMenuEnabled == true) {
               if (canWriteSettings() == true) {
                  ensureStoragePermission(3, itemId);
               }
               else {
                  requestWriteSettingsPermission(3, itemId);
               }
            }
            break;
         }
         // Share uses the row item's now-playing text, or listening_to with the app name when that
         // text is empty.
         case 4: {
            if (shareMenuEnabled == true) {
               String errorMessage = null;
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null) {
                     String messageText = getNowPlayingText(audioItem);
                     if (messageText.length() == 0) {
                        messageText = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameRes));
                     }

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, messageText);
                  }
                  else {
                     errorMessage = getString(R.string.error_could_not_get_selected_item);
                  }
               }
               else {
                  errorMessage = getString(R.string.error_no_playlist);
               }

               if (errorMessage != null) {
                  Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
               }

               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;
         }
         // Only stores the item and opens the progress dialog; onPrepareDialog for dialog 3 starts
         // the fetch from pendingItem.
         case 6: {
            // show track info for selected item
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(itemId);
               if (audioItem != null) {
                  pendingItem = audioItem;
                  showDialog(3);
               }
            }
            break;
         }
         case 11: {
            // Download the item into the cache and play it once it's there
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(itemId);
               if (audioItem != null) {
                  boolean remote = audioItem.isRemote();
                  boolean streaming = audioItem.type.isLiveStream();
                  // Only remote, non-live items are downloaded. A bound cache service gets the
                  // request directly with the autoplay PendingIntent; otherwise a DOWNLOAD intent
                  // with the same data starts the service.
                  if (remote == true && streaming == false) {
                     PendingIntent autoplayIntent;
                     autoplayIntent = buildCacheAutoplayIntent(audioItem, itemId);
                     if (autoplayIntent != null) {
                        if (cacheService != null) {
                           cacheService.requestDownload(audioItem.uri, false, true, autoplayIntent);
                        }
                        else {
                           Intent cacheDownloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           cacheDownloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                           cacheDownloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                           cacheDownloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", autoplayIntent);
                           startService(cacheDownloadIntent);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                     }
                     else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
            }
            break;
         }
         case 12: {
            // Download the item into the cache
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(itemId);
               if (audioItem != null) {
                  boolean remote = audioItem.isRemote();
                  boolean streaming = audioItem.type.isLiveStream();
                  if (remote == true && streaming == false) {
                     // Same rule without autoplay; the unbound case sends AUTOPLAY false.
                     if (cacheService != null) {
                        cacheService.downloadFile(audioItem.uri);
                     }
                     else {
                        Intent cacheDownloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheDownloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                        cacheDownloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                        startService(cacheDownloadIntent);
                     }
                  }
               }
            }
            break;
         }
         case 13: {
            // Cancel download
            if (playlist != null && cacheService != null) {
               AudioItem audioItem = playlist.getItem(itemId);
               if (audioItem != null) {
                  cacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         }
         case 14:
         case 15: {
            // single tap or context menu play commands
            playTrack(itemId);
            getEventKey();
            getActivityTitleForAnalytics();
            break;
         }
         case 16: {
            // Pause
            boolean isActiveItem = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                  && playlist.isCurrentIndex(itemId));
            // Pause and stop act only on the row that is current in the list the service holds;
            // other rows are ignored.
            if (isActiveItem == true) {
               audioService.startIndex = 0;
               audioService.setAutoResume(false);
               intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         }
         case 17: {
            // Stop
            boolean isActiveItem = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                  && playlist.isCurrentIndex(itemId));
            if (isActiveItem == true) {
               audioService.startIndex = 0;
               audioService.setAutoResume(false);
               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         }
         // The active row is also sought to 0 in the player; any row has its saved progress set to
         // 0 when the cache service is bound, and rows are redrawn after either change.
         case 18: {
            // Reset
            boolean needUpdate = false;
            if (audioService != null && playlist != null) {
               boolean isActiveItem = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
               if (isActiveItem == true) {

                  audioService.startIndex = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);

                  // The local copy reads the field once for the check and the call.
                  AudioCacheService cacheService = this.cacheService;
                  if (cacheService != null) {
                     cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                  }
                  needUpdate = true;
               }
               else {
                  AudioCacheService cacheService = this.cacheService;
                  if (cacheService != null) {
                     cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                     needUpdate = true;
                  }
               }
               if (needUpdate == true) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         case 19: {
            // Delete cached version
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(itemId);
               if (audioItem != null) {
                  // A bound service deletes directly; otherwise a DELETE intent carrying the URI
                  // starts it.
                  if (cacheService != null) {
                     cacheService.deleteCached(audioItem.uri);
                  }
                  else {
                     Intent cacheDeleteIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     cacheDeleteIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                     startService(cacheDeleteIntent);
                  }
               }
            }
            break;
         }
         default:
            return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * The music controls stub is inflated before the buttons are looked up, so controls inflated
    * from music_controls are found and wired to onClick.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio540200_activity_title);

      // Setting the layout defines the play, pause, etc. views
      ViewStub musicControl = (ViewStub) findViewById(R.id.music_controls);
      if (musicControl != null) {
         musicControl.setLayoutResource(R.layout.music_controls);
         // With View.NO_ID the inflated root keeps the id from its own layout.
         musicControl.setInflatedId(View.NO_ID);
         View v = musicControl.inflate();
         if (v == null) {
            musicControl.setVisibility(View.GONE);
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

      // setHasFixedSize tells RecyclerView that adapter changes do not change its own size.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appNameRes == -1) {
         appNameRes = AppDefaults.getAppNameId(this);
      }

      boolean showingInfo;
      // Restores dialog and refresh state written by onSaveInstanceState; a restored pendingItem
      // counts as an info dialog in progress, which later forces a fresh playlist load.
      if (savedInstanceState != null) {
         showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = showingInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            showingInfo = true;
         }
         infoTitle = savedInstanceState.getString("TrackInfoTitle");
         infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         infoArtist = savedInstanceState.getString("TrackInfoArtist");
         infoYear = savedInstanceState.getString("TrackInfoYear");
         infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         infoDescription = savedInstanceState.getString("TrackInfoDescription");
         infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else {
         showingInfo = false;
      }

      Intent intent = getIntent();
      // Autoplay comes from the launching intent only on first creation, so recreation after
      // rotation does not start the track again.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;

      // Attempt to restore the playlist.
      // It may not exist yet, so always be prepared to expand/create it.
      boolean managerAlive = Audio540200_PlaylistManager.isLoading(this);
      // With the manager idle, an expandable list is loaded from its JSON file with a max age of
      // 86400000 ms (24 hours), or 0 while info is pending, and arrives by broadcast; a static
      // list is built now from the four resource arrays with the saved modes and shown at once.
      if (managerAlive == false) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio540200_track_types, R.array.Audio540200_track_files);
         if (playlistExpandable == true) {
            refreshNeeded = true;

            long maxAgeMillis = 86400000L;
            if (showingTrackInfo == true || showingInfo == true) {
               maxAgeMillis = 0;
            }
            loadPlaylist(maxAgeMillis);
         }
         else {
            // Setup static playlist
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = "Audio540200/playlist_21";
            builder = builder.fromResources(this,
                  R.array.Audio540200_track_files,
                  R.array.Audio540200_track_titles,
                  R.array.Audio540200_track_descriptions,
                  R.array.Audio540200_track_types);
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.ownerClassName = this.getClass().getName();
            playlist = builder.build();
            refreshAdapter(); // to populate list items
         }
      }
      else {
         // The manager is already busy, so its result will arrive by broadcast; only a fresh start
         // recomputes expandability, and a running expansion shows the spinner.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540200_track_types, R.array.Audio540200_track_files);
            refreshNeeded = playlistExpandable;
         }
         if (Audio540200_PlaylistManager.isExpanding(this) == true) {
            showRefreshAction();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      View ll = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, (LinearLayout) ll);

      WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 makes applyThemeColors take its colors from the toolbar theme.
      applyThemeColors(-1);

   }


   /**
    * Dialog 2 shows track info inside infoDialogView and dialog 3 is the progress dialog shown
    * while info is fetched. The activity keeps each created dialog until removeDialog, and
    * onPrepareDialog fills or starts them on every show.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      Dialog abandon = null;
      ProgressDialog progress = null;

      AlertDialog.Builder builder;

      switch (id) {

         case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

            builder = new AlertDialog.Builder(this);
            abandon = builder.setView(infoDialogView)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     // Clearing the flag stops onSaveInstanceState recording scroll and keeps
                     // onCreate from forcing a fresh load.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               })
               .create();
            dialog = abandon;
            break;

         case 3:
            progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancelling with a task running cancels it, clears pendingItem and removes
                  // dialog 3, so the next showDialog(3) builds a new one and runs onPrepareDialog
                  // again.
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });

            dialog = progress;
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return (dialog);
   }

   /**
    * The share item is pinned to the toolbar with an icon when enabled; the refresh item is kept
    * only for refreshNeeded.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareActionEnabled == true) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      if (refreshNeeded == true) {
         refreshItem = menu.findItem(R.id.refresh);
         // Applies a progress request that showRefreshAction recorded before the menu existed.
         if (progressRunning == true) {
            showRefreshAction();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      View ll = findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, (LinearLayout) ll);
   }

   /**
    * Bindings and receivers are released in onStop; this only stops the info fetch and drops
    * references.
    */
   @Override
   public void onDestroy() {
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;

      audioService = null;

      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      switch (item.getItemId()) {
         // Saving the position first lets refreshAdapter, run when the expanded list arrives,
         // scroll back to the same row.
         case R.id.refresh: {
            saveListPosition();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            break;
         }
         case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            // handled stays false so the superclass also sees the item.
            handled = false;
            break;
         }
         case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;
         }
         case R.id.repeat_mode_off: {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            // Without a playlist nothing is set and the item falls through to the superclass.
            if (playlist != null) {
               setRepeatMode(repeatMode, null);
            }
            else {
               handled = false;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
            if (playlist != null) {
               setRepeatMode(repeatMode, null);
            }
            else {
               handled = false;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            if (playlist != null) {
               setRepeatMode(repeatMode, null);
            }
            else {
               handled = false;
            }
            break;
         }
         // The share text prefers the service: listening_to with its now-playing text unless empty
         // or no_track, then the current item's URI when remote. Without a track it uses the
         // list's selected item; an empty result becomes listening_to with the app name.
         case R.id.share: {
            String messageText = "";
            if (audioService != null && audioService.hasTrack() == true) {
               String trackTitle = audioService.getNowPlayingText();
               if (trackTitle != null) {
                  if (trackTitle.length() > 0) {
                     if (trackTitle.equals(getString(R.string.no_track)) == false) {
                        messageText = getString(R.string.listening_to, trackTitle);
                     }
                  }
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null) {
                  if (currentItem.isRemote() == true) {
                     if (messageText.length() > 0) {
                        messageText += " ";
                     }
                     messageText += currentItem.uri;
                  }
               }
            }
            else {
               if (playlist != null) {
                  if (playlist.getCurrentIndex() != -1) {
                     messageText = getNowPlayingText(playlist.getCurrentItem());
                  }
               }
            }
            if (messageText.length() == 0) {
               messageText = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameRes));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, messageText);
            startActivity(intent);
            break;
         }
         // Only shows the no_current_track toast.
         case R.id.goto_current_track: {
            String errorMessage = getString(R.string.no_current_track);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            break;
         }
         case R.id.stop: {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         }
         default:
            handled = false;
            break;
      }

      if (handled == false) {
         handled = super.onOptionsItemSelected(item);
      }

      return (handled);
   }

   @Override
   public void onPause() {
      super.onPause();
      // Writing the position on each pause keeps restoreListPosition current after a stop or
      // recreation.
      saveListPosition();
      configChanging = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      TextView textView;
      TextView textView2;
      View headingView;
      View view;


      switch (id) {

         // Starts the info fetch for pendingItem as dialog 3 appears. Live streams use
         // StreamInfoTask unless the URI equals lastBadHtml, in which case empty info is shown at
         // once; assets are opened through AssetManager.openFd; anything else goes to
         // RemoteInfoTask by URI.
         case 3: {
            final AudioItem item = pendingItem;
            if (item != null) {
               if (item.type.isLiveStream() == true) {
                  boolean differs = differsFromLastBad(item.uri);
                  if (differs == true) {
                     pendingItem = item;
                     StreamInfoTask streamTask = new StreamInfoTask(new Audio540200_StreamInfoListener(this, item));
                     infoTask = streamTask;
                     streamTask.execute(item.uri);
                  }
                  else {
                     StreamInfo info = StreamInfo.empty();
                     showTrackInfo(item, info);
                  }
               }
               else {
                  pendingItem = item;

                  Audio540200_TrackInfoListener callback = new Audio540200_TrackInfoListener(this, item);

                  if (item.isAsset() == true) {
                     AssetManager assetManager;
                     assetManager = getAssets();
                     AssetFileDescriptor fileDescriptor;
                     String fileSpec;
                     AssetInfoTask assetTask;
                     assetTask = new AssetInfoTask(callback);
                     infoTask = assetTask;
                     try {
                        fileSpec = item.uri;
                        // A non-empty playlist folder prefixes the asset path: folder F and URI U
                        // open F/U.
                        String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null && folder.equals("") == false) {
                           fileSpec = folder + "/" + fileSpec;
                        }

                        fileDescriptor = assetManager.openFd(fileSpec);
                        assetTask.execute(fileDescriptor);
                     }
                     catch (IOException ex) {
                        // The asset could not be opened, so the task is dropped and the fallback
                        // is posted to run after this dialog preparation returns.
                        ex.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                           handler.post(new Audio540200_TrackInfoFallback(this, item));
                        }
                     }
                  }
                  else {
                     RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                     infoTask = remoteTask;
                     remoteTask.execute(item.uri);
                  }
               }
            }
            else {
               // Without a pendingItem there is nothing to fetch: the error runnable removes the
               // progress dialog.
               if (handler != null) {
                  handler.post(new Audio540200_TrackInfoErrorRunnable(this));
               }

            }
            break;
         }
         // Fills dialog 2 only when showingTrackInfo is set and the view exists. Each optional
         // field hides its heading, line view and text when empty, so only fields with values
         // show; an empty title falls back to track_has_no_title.
         case 2: {
            if (showingTrackInfo == true && infoDialogView != null) {
               // Set the title text
               textView = (TextView) infoDialogView.findViewById(R.id.title_text);
               if (textView != null) {
                  if (infoTitle != null && infoTitle.length() > 0) {
                     textView.setText(infoTitle);
                  }
                  else {
                     textView.setText(getString(R.string.track_has_no_title));
                  }
               }

               // Set the artist text
               headingView = infoDialogView.findViewById(R.id.artist_heading);
               view = infoDialogView.findViewById(R.id.artist_line);
               textView2 = (TextView) infoDialogView.findViewById(R.id.artist_text);
               if (infoArtist != null && infoArtist.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (view != null) {
                     view.setVisibility(View.VISIBLE);
                  }
                  if (textView2 != null) {
                     textView2.setText(infoArtist);
                     textView2.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
                  if (textView2 != null) {
                     textView2.setVisibility(View.GONE);
                  }
               }

               // Set the album text
               headingView = infoDialogView.findViewById(R.id.album_heading);
               view = infoDialogView.findViewById(R.id.album_line);
               textView2 = (TextView) infoDialogView.findViewById(R.id.album_text);
               if (infoAlbum != null && infoAlbum.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (view != null) {
                     view.setVisibility(View.VISIBLE);
                  }
                  if (textView2 != null) {
                     textView2.setText(infoAlbum);
                     textView2.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
                  if (textView2 != null) {
                     textView2.setVisibility(View.GONE);
                  }
               }

               // Set the year text
               headingView = infoDialogView.findViewById(R.id.year_heading);
               view = infoDialogView.findViewById(R.id.year_line);
               textView2 = (TextView) infoDialogView.findViewById(R.id.year_text);
               if (infoYear != null && infoYear.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (view != null) {
                     view.setVisibility(View.VISIBLE);
                  }
                  if (textView2 != null) {
                     textView2.setText(infoYear);
                     textView2.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
                  if (textView2 != null) {
                     textView2.setVisibility(View.GONE);
                  }
               }

               // Set the shoutcast text
               headingView = infoDialogView.findViewById(R.id.shoutcast_heading);
               view = infoDialogView.findViewById(R.id.shoutcast_line);
               textView2 = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
               if (infoShoutcast != null && infoShoutcast.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (view != null) {
                     view.setVisibility(View.VISIBLE);
                  }
                  if (textView2 != null) {
                     textView2.setText(infoShoutcast);
                     textView2.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
                  if (textView2 != null) {
                     textView2.setVisibility(View.GONE);
                  }
               }

               // Set the description text
               headingView = infoDialogView.findViewById(R.id.description_heading);
               view = infoDialogView.findViewById(R.id.description_line);
               textView2 = (TextView) infoDialogView.findViewById(R.id.description_text);
               if (infoDescription != null && infoDescription.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (view != null) {
                     view.setVisibility(View.VISIBLE);
                  }
                  if (textView2 != null) {
                     textView2.setText(infoDescription);
                     textView2.setVisibility(View.VISIBLE);
                     // Scroll to the saved position after the layout has been updated
                     final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, infoScrollY);
                           }
                        });
                     }
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
                  if (textView2 != null) {
                     textView2.setVisibility(View.GONE);
                  }
               }
            }
            break;
         }

         default: {
            break;
         }
      }
   }

   /**
    * Checks the submenu entries that match the current modes; any repeat mode other than ONE_TRACK
    * or ALL_TRACKS checks repeat_mode_off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      MenuItem item;
      MenuItem suboption;
      SubMenu submenu;

      item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         submenu = item.getSubMenu();
         if (submenu != null) {
            int resId;
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               resId = R.id.shuffle_mode_off;
            }
            else {
               resId = R.id.shuffle_mode_on;
            }
            suboption = submenu.findItem(resId);
            if (suboption != null) {
               suboption.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         submenu = item.getSubMenu();
         if (submenu != null) {
            int resId = R.id.repeat_mode_off;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
               case ONE_TRACK: {
                  resId = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS: {
                  resId = R.id.repeat_mode_all;
                  break;
               }
            }
            suboption = submenu.findItem(resId);
            if (suboption != null) {
               suboption.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Codes 1 to 3 come from ensureStoragePermission. An empty grantResults means the request was
    * cancelled and nothing is set; the pending fields are cleared for every code.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      switch (requestCode) {
         case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
   }

   /**
    * Only expandable lists refresh on return: EXPANDED status runs the expansion again, SAVED
    * reloads with a 24-hour max age, and other statuses leave the list alone.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable == true) {
         AdManager.refresh();
         PlaylistStatus status = Audio540200_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            long maxAgeMillis = 86400000L;
            loadPlaylist(maxAgeMillis);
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

   /**
    * Marks that the activity is being kept through a configuration change; onPause clears the
    * flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      configChanging = true;
      return (super.onRetainCustomNonConfigurationInstance());
   }

   /**
    * Each key here is read back in onCreate. The scroll offset is written only while dialog 2
    * shows, so otherwise onCreate's default of 0 applies; pendingItem is written only when
    * non-null.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      if (pendingItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
      }
      savedInstanceState.putString("LastBad7Html", lastBadHtml);

      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo == true && infoDialogView != null) {
         View scroller = infoDialogView.findViewById(R.id.scrollview);
         if (scroller != null) {
            this.infoScrollY = scroller.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", infoTitle);
      savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
      savedInstanceState.putString("TrackInfoArtist", infoArtist);
      savedInstanceState.putString("TrackInfoYear", infoYear);
      savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", infoDescription);

      savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
      savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   public void onStart() {
      super.onStart();

      streamMode = PodcastPreferences.getPlayerType(this);

      // Binds with a START intent carrying player type 0; bindPending keeps a second onStart from
      // binding again before the connection callback arrives.
      if (serviceBound == false && bindPending == false) {
         bindPending = true;
         Intent startServiceIntent;
         startServiceIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this, AudioService.class);
         startServiceIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
         bindService(startServiceIntent, playerConnection, BIND_AUTO_CREATE);
      }
      // The bind result becomes the flag, so a failed cache bind is tried again on the next
      // onStart.
      if (!cacheBound)
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);


      // The service, ringtone and manager receivers are each registered once with filters listing
      // their actions and CATEGORY_DEFAULT.
      if (audioReceiver == null) {
         IntentFilter serviceFilter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
         serviceFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
         serviceFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
         serviceFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
         serviceFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
         serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            localBroadcastManager.registerReceiver(audioReceiver, serviceFilter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter serviceFilter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
         serviceFilter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
         serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, serviceFilter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter serviceFilter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540200.PlaylistManager.broadcast.PLAYLIST_LOADED");
         serviceFilter.addAction("com.velvino.lguklaprojectoffln.Audio540200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         serviceFilter.addAction("com.velvino.lguklaprojectoffln.Audio540200.PlaylistManager.broadcast.PLAYLIST_SAVED");
         serviceFilter.addAction("com.velvino.lguklaprojectoffln.Audio540200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         serviceFilter.addAction("com.velvino.lguklaprojectoffln.Audio540200.PlaylistManager.broadcast.ERROR");
         serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, serviceFilter);
         }
      }

      // audioService is not cleared in onStop, so on a restart this first update can read the
      // previous instance before the new connection replaces it.
      updateMediaUi();
   }

   /**
    * Saves an expandable list unless the manager is already saving, cancels the cache sync, then
    * releases bindings and receivers. The dropped view references are found again on the next
    * update; blinking stops and the refresh spinner is hidden.
    */
   @Override
   public void onStop() {
      super.onStop();

      if (playlistExpandable == true && Audio540200_PlaylistManager.isSaving(this) == false) {
         savePlaylist();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinding only when bound or binding; a service also started with startService keeps
      // running after the unbind.
      if (serviceBound == true || bindPending == true) {
         unbindService(playerConnection);
         serviceBound = false;
         bindPending = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }


      if (audioReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      titleView = null;

      seekBar = null;
      showCurrentTime();
      hideRefreshAction();
   }

   /**
    * -1 means no vibrant color and leaves the control bar background as it was; theme colors are
    * applied either way.
    */
   @Override
   protected void onToolbarSwatchReady(int vibrantColor, int toolbarThemeId) {
      int color = vibrantColor;

      if (color != -1) {
         toolbarColor = vibrantColor;
         LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
         if (controlBar != null) {
            controlBar.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(toolbarThemeId);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Negative indexes are ignored.
    */
   @Override
   public void onItemClick(int index) {
      if (index < 0) {
         return;
      }
      playTrack(index);
      getEventKey();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds the share text for one item. Example: title T, album A, year Y and no artist give "T
    * (A, Y)", and a remote item appends a space and its URI. Without a title the URI alone is
    * used. The result is wrapped in listening_to, and an item with neither title nor URI yields an
    * empty string that both callers replace.
    */
   private String getNowPlayingText(AudioItem item) {
      String nowPlaying = "";
      if (item != null) {
         if (item.title != null && item.title.length() > 0) {
            nowPlaying = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            String separator;
            if (hasAlbum == true || hasArtist == true || hasYear == true) {
               nowPlaying += " (";
               if (hasAlbum == true) {
                  nowPlaying += album;
                  if (hasArtist == true) {
                     separator = ", ";
                     nowPlaying += separator + artist;
                  }
                  if (hasYear == true) {
                     separator = ", ";
                     nowPlaying += separator + year;
                  }
               }
               else {
                  if (hasArtist == true) {
                     nowPlaying += artist;
                     if (hasYear == true) {
                        separator = ", ";
                        nowPlaying += separator + year;
                     }
                  }
                  else {
                     if (hasYear == true) {
                        nowPlaying += year;
                     }
                  }
               }
               nowPlaying += ")";
            }
            if (item.isRemote() == true) {
               if (nowPlaying.length() > 0) {
                  nowPlaying += " ";
               }
               nowPlaying += item.uri;
            }
         }
         else {
            if (item.uri != null && item.uri.length() > 0) {
               nowPlaying = item.uri;
            }
         }
      }

      String message = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";

      return (message);
   }

   /**
    * Each entry's item id is the row index and its group id the command onContextItemSelected
    * dispatches; the track info entry is added only when the item exists, and the ringtone entry
    * only on devices with a cellular radio.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu contextMenu, int menuIndex) {
      if (playlist != null && playlist.isValidIndex(menuIndex) == true) {
         AudioItem item = playlist.getItem(menuIndex);
         if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, menuIndex, 0, R.string.audio_context_menu_track_info);
         }
         else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneMenuEnabled == true && hasCellularRadio() == true) {
            contextMenu.add(1, menuIndex, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationMenuEnabled == true) {
            contextMenu.add(2, menuIndex, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmMenuEnabled == true) {
            contextMenu.add(3, menuIndex, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareMenuEnabled == true) {
            contextMenu.add(4, menuIndex, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Without a TelephonyManager the device is taken to have a radio; otherwise any phone type
    * other than PHONE_TYPE_NONE counts.
    */
   private boolean hasCellularRadio() {
      TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
      boolean hasCellularRadio = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
      return (hasCellularRadio);
   }

   /**
    * Only MEDIA_MOUNTED counts; read-only or absent storage fails the check.
    */
   private static boolean isExternalStorageMounted() {
      String state = Environment.getExternalStorageState();
      return (Environment.MEDIA_MOUNTED.equals(state));
   }

   // Updates the seek bar and current time once a second while playing
   private final Runnable progressRunnable = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               // A position of -1 goes to the bar unchanged while the time text shows 0:00.
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               // Rescheduling stops once the service no longer plays; updateMediaUi starts it
               // again.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            }
         }
      }
   };

   /**
    * The track info steps of the listener and fallback helpers: the finished task is forgotten, the dialog
    * opens scrolled to the top, and no item is pending any more.
    */
   void resetTrackInfo() {
      infoTask = null;
   }

   void refreshInfoFields() {
      infoScrollY = 0;
   }

   void updateInfoDialog() {
      pendingItem = null;
   }

   /**
    * Stream counterpart of the track info listener helper: it clears the running task, then on the handler
    * replaces the progress dialog with dialog 2. Artist, album and year are always cleared for
    * streams.
    */
   void showTrackInfo(AudioItem item, StreamInfo info) {
      infoTask = null;
      pendingItem = null;
      if (handler != null) {
         final AudioItem item2 = item;
         final StreamInfo info2 = info;
         handler.post(new Runnable() {
            @Override
            public void run() {
               // Removing dialog 3 first takes the progress dialog away, and a later showDialog(3)
               // will build and prepare a new one.
               removeDialog(3);

            // The empty StreamInfo is recognised by reference. Example: item title R and song S
            // give R, two line separators, then S.
            if (info2 != null && info2 != StreamInfo.empty()) {
               String separator = System.getProperty("line.separator"); // operating system newline
               if (info2.getSongTitle().length() > 0) {
                  infoTitle = item2.title + separator + separator + info2.getSongTitle();
               }
               else {
                 infoTitle = item2.title;
               }

               String shoutcast = "";
               // A non-zero status reads as online; listener counts, peak, maximum and bitrate
               // follow, each on its own line.
               if (info2.status != 0) {
                  shoutcast += getString(R.string.metadata_status_online);
               }
               else {
                  shoutcast += getString(R.string.metadata_status_offline);
               }
               shoutcast += separator
                  + getString(R.string.metadata_current_listeners, info2.currentListeners, info2.uniqueListeners)
                  + separator
                  + getString(R.string.metadata_peak_listeners, info2.peakListeners)
                  + separator
                  + getString(R.string.metadata_max_listeners, info2.maxListeners)
                  + separator
                  + getString(R.string.metadata_bitrate, info2.bitrate);
               infoShoutcast = shoutcast;
            }
            else {
               infoTitle = item2.title;
               infoShoutcast = "";
            }

            infoArtist = "";
            infoAlbum = "";
            infoYear = "";
            // Streams keep their playlist description, and the dialog opens scrolled to the top.
            infoDescription = item2.description;
            infoScrollY = 0;

            showingTrackInfo = true;
            showDialog(2);

            differsFromLastBad(item2.uri);
         }
      });
      }
   }

   /**
    * False for a null URL; true when the URL differs from lastBadHtml, including when that is
    * null.
    */
   private boolean differsFromLastBad(String url) {
      boolean differs = false;
      if (url != null) {
         String lastBad = lastBadHtml;
         differs = (url.equals(lastBad) == false);
      }
      return (differs);
   }

   // Show the refresh action as in-progress, or remember to do so once the menu exists.
   private void showRefreshAction() {
      if (refreshItem != null) {
         final MenuItem item = refreshItem;
         MenuItemCompat.expandActionView(item);
         progressRunning = false;
      }
      else {
         progressRunning = true;
      }
   }

   /**
    * The pending flag is cleared even without a menu, so a later onCreateOptionsMenu does not show
    * progress.
    */
   private void hideRefreshAction() {
      if (refreshItem != null) {
         MenuItemCompat.collapseActionView(refreshItem);
      }
      progressRunning = false;
   }

   /**
    * Turns service broadcasts into UI changes, but only while the service holds this list;
    * broadcasts about another list are dropped.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean isActiveQueue = isPlayingQueue();
         if (isActiveQueue == false) {
            return;
         }

         AudioService.PlaybackState playerState;
         // Playing repaints the whole player; Preparing shows the new title, zeroes the time and
         // shows pause; Paused shows play and starts blinking; Stopped zeroes the bar and blanks
         // the title unless it reads no_track. Rows are redrawn after each state change.
         if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action) == true) {
            String stateName = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
            intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            playerState = AudioService.PlaybackState.valueOf(stateName);
            switch (playerState) {
               case Playing: {
                  updateMediaUi();
                  updateControls(true);
                  showCurrentTime();
                  break;
               }
               case Preparing: {
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updateControls(true);
                  showCurrentTime();

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               }
               case Paused: {
                  updateControls(false);
                  if (blinker != null) {
                     blinker.start();
                  }
                  break;
               }
               case Stopped: {
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");

                  updateControls(false);
                  showCurrentTime();
                  // The title goes blank rather than to no_track; later NOW_PLAYING_TEXT
                  // broadcasts decide what shows next.
                  if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                     setTrackTitle("");
                  }
                  break;
               }
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action) == true) {
            // Seek position broadcasts move the bar and the time text without touching playback.
            if (seekBar != null) {
               int seekPosition = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         }
         else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
            String nowPlaying = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
            // Empty text shows no_track; while stopped, non-empty text becomes blank unless the
            // title already reads no_track.
            if (nowPlaying == null || nowPlaying.length() == 0) {
               nowPlaying = getString(R.string.no_track);
            }
            else if (audioService != null) {
               playerState = audioService.getState();
               if (playerState == AudioService.PlaybackState.Stopped) {
                  if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                     nowPlaying = "";
                  }
               }
            }

            setTrackTitle(nowPlaying);
         }
         else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action) == true) {
            String errorMessage = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Applies manager results. Before swapping lists it decides whether the service must also take
    * the new one: true when the service exists and has no list or one matching the current list.
    * Example: a service holding an unrelated list gives false, so the new list is shown but not
    * pushed.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.velvino.lguklaprojectoffln.Audio540200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean same = true;
            if (audioService == null
                  || (audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist) == false)) {
               same = false;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // The loaded list takes the current shuffle and repeat modes in place of its own, is
            // reconciled with the service, shown, and written back through savePlaylist.
            Playlist loadedPlaylist = Audio540200_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshAdapter();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               savePlaylist();

               // same was decided against the old list, so the service takes the new list even
               // when syncServicePlaylist returned early because it did not match the new one.
               if (same) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               updateMediaUi();

               // A service paused on this list gets the blinking time, as on connection.
               if (audioService != null && isPlayingQueue() == true) {
                  AudioService.PlaybackState playbackState = audioService.getState();
                  if (playbackState == AudioService.PlaybackState.Paused) {
                     if (blinker != null) {
                        blinker.start();
                     }
                  }
               }
            }
         }
         else if ("com.velvino.lguklaprojectoffln.Audio540200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved list, so it is built again; the result returns as PLAYLIST_EXPANDED.
            expandPlaylist();
         }
         else if ("com.velvino.lguklaprojectoffln.Audio540200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean same = true;
            if (audioService == null
                  || (audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist) == false)) {
               same = false;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Handled like a load but without saving here, since the EXPAND intent carried
            // SAVE_AFTER_EXPANDING; the spinner is hidden even when no list arrived.
            Playlist expandedPlaylist = Audio540200_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshAdapter();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (same) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            hideRefreshAction();
         }
         else if ("com.velvino.lguklaprojectoffln.Audio540200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do after a save.
         }
         else if ("com.velvino.lguklaprojectoffln.Audio540200.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status name maps to PlaylistStatus; only ERROR_EXPANDING changes the UI, by
            // hiding the spinner.
            String statusText = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
            if (statusText != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusText);
               switch (status) {
                  case ERROR_EXPANDING: {
                     hideRefreshAction();
                     break;
                  }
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
    * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService; both are received
    * and ignored.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to do here.
         }
         else if ("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action)) {
            // Nothing to do here.
         }
      }
   }

   // Brings the cache states of the playlist's items in line with the files and the player
   private final class CacheSyncTask extends AsyncTask<Void, String, Object> {

      /**
       * Owning activity, read from the background thread for its playlist, services and
       * cached-file check.
       */
      Audio540200 owner;

      @Override
      protected Object doInBackground(Void... nothing) {
         // Runs off the main thread. Walks the owner's playlist and corrects each cached item
         // against disk and the player, returning true when any state changed; nothing happens
         // without a playlist and a bound cache service, and cancellation is checked before each
         // item.
         Boolean result = false;

         CacheItem cacheItem;
         AudioItem audioItem;
         boolean same;
         boolean remote;
         boolean streaming;
         boolean hasWifi;
         boolean isOnline;
         CacheItem.CacheState state;
         AudioCacheService cacheService;
         AudioService audioService;

         Playlist playlist = this.owner.playlist;
         if (playlist != null && this.owner.cacheService != null) {
            // File checks count only when canUseCache is true. Example: a complete item whose file
            // exists while canUseCache is false is still marked incomplete.
            hasWifi = NetworkState.canUseCache();
            isOnline = NetworkState.canDownload();

            cacheService = this.owner.cacheService;
            audioService = this.owner.audioService;

            if (audioService != null) {
               same = playlist.isSameAs(audioService.getPlaylist());
               AudioItem current;
               // For a list the service does not hold, current becomes AudioItem.empty() and same
               // is false, so the player-state branch below never runs.
               if (same == true) {
                  current = audioService.getCurrentItem();
               }
               else {
                  current = AudioItem.empty();
               }

               int count = playlist.size();
               for (int i = 0; i < count; i++) {
                  if (isCancelled() == true) {
                     break;
                  }
                  audioItem = playlist.getItem(i);
                  if (audioItem == null) {
                     continue;
                  }
                  String url = audioItem.uri;
                  boolean matches = audioItem.matches(current);
                  // Complete items whose file is gone lose the complete flag; DOWNLOADED items not
                  // yet marked complete become complete when the file is found, and go back to
                  // NONE otherwise.
                  if (cacheService.hasItem(url) == true) {
                     cacheItem = cacheService.getCacheItem(url);
                     if (cacheItem.complete == true) {
                        boolean fileStillExists = hasWifi && this.owner.isCachedFilePresent(url);
                        if (fileStillExists == false) {
                           cacheService.setItemComplete(url, false);
                           result = true;
                        }
                     }
                     else {
                        // The cache service thought that it had a complete copy
                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean fileStillExists = hasWifi && this.owner.isCachedFilePresent(url);
                           if (fileStillExists == true) {
                              cacheService.setItemComplete(url, true);
                           }
                           else {
                              cacheService.setItemState(url, CacheItem.CacheState.NONE);
                           }
                           result = true;
                        }
                     }
                     // state comes from the cacheItem read before the corrections above. QUEUED
                     // items start downloading when online, if remote and not live; a PLAYING or
                     // STREAMING mark on any row that is not the service's current item becomes
                     // STOPPED.
                     state = cacheItem.state;
                     if (isOnline == true && state == CacheItem.CacheState.QUEUED) {
                        remote = audioItem.isRemote();
                        streaming = audioItem.type.isLiveStream();
                        if (remote == true && streaming == false) {
                           cacheService.downloadFile(audioItem.uri);
                        }
                     }
                     else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                        if (same == false || matches == false) {
                           cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                           result = true;
                        }
                     }
                  }
                  // The current item of the service's list gets STREAMING, PLAYING or PAUSED to
                  // match the player, even without a cache entry; a stopped player leaves it as it
                  // is.
                  if (same == true && matches == true) {
                     if (audioService.isPlaying() == true) {
                        if (audioService.isStreaming() == true) {
                           cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                        }
                        else {
                           cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                        }
                        result = true;
                     }
                     else if (audioService.isPaused() == true) {
                        cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                        result = true;
                     }
                  }
               }
            }
            else {
               // There is no audio service; only check the cached files.
               int count = playlist.size();
               for (int i = 0; i < count; i++) {
                  if (isCancelled() == true) {
                     break;
                  }
                  audioItem = playlist.getItem(i);
                  if (audioItem == null) {
                     continue;
                  }
                  String url = audioItem.uri;
                  if (cacheService.hasItem(url) == false) {
                     continue;
                  }
                  cacheItem = cacheService.getCacheItem(url);
                  if (cacheItem.complete == true) {
                     // Same file corrections as above, with no player states involved.
                     if (hasWifi && this.owner.isCachedFilePresent(url)) {
                        continue;
                     }
                     cacheService.setItemComplete(url, false);
                  }
                  else {
                     if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                        continue;
                     }
                     if (hasWifi && this.owner.isCachedFilePresent(url)) {
                        cacheService.setItemComplete(url, true);
                     }
                     else {
                        cacheService.setItemState(url, CacheItem.CacheState.NONE);
                     }
                  }
                  result = true;
               }
            }
         }
         else if (this.owner.playlist != null) {
            cacheService = this.owner.cacheService;
         }
         return (result);
      }

      /**
       * Rows are redrawn only when something changed and the task was not cancelled.
       */
      @Override
      protected void onPostExecute(Object resultObject) {
         Boolean result;
         result = (Boolean) resultObject;

         if (isCancelled() == false) {
            if (result == true) {
               if (this.owner.recyclerView != null) {
                  RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         }
      }

      @Override
      protected void onCancelled() {
      }
   }
}
