/*
 * Runs an audio playlist screen: it builds or loads a track list from resource arrays, shows it in
 * a RecyclerView, and drives playback by binding to AudioService and sending it action intents,
 * while a bound AudioCacheService holds the download state of each track. onStart binds both
 * services and registers three local broadcast receivers; the connection callbacks and receivers
 * then fill the shared fields playlist, audioService and cacheService and refresh the seek bar,
 * time texts, play and pause buttons and mode icons. An expandable track list is loaded, expanded
 * and saved by a playlist manager service, whose answers arrive through PlaylistManagerReceiver.
 * Context menu entries set tones through a permission flow that parks the request in
 * pendingRingtoneType and pendingTrackIndex, fetch track info into a managed dialog, or start
 * caching, and onStop undoes what onStart set up.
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
 * The activity serves as its own view click, row click and row context menu listener; refreshList
 * passes it in all three roles when it creates the PlaylistAdapter, so the row callbacks below
 * receive adapter positions.
 */
public class Audio540173 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
   /**
    * Context menu group ids. onContextItemSelected switches on the group id and reads the row
    * position back from the item id, so every entry carries its position. onCreateItemContextMenu
    * adds the track info, ringtone, notification, alarm and share groups; onContextItemSelected
    * also has branches for the cache, play, control and delete group ids.
    */
   private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
   private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
   private static final int CONTEXT_MENU_GROUP_ALARM = 3;
   private static final int CONTEXT_MENU_GROUP_SHARE = 4;
   private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
   private static final int CONTEXT_MENU_GROUP_CACHE_AND_PLAY = 11;
   private static final int CONTEXT_MENU_GROUP_CACHE = 12;
   private static final int CONTEXT_MENU_GROUP_CANCEL_CACHE = 13;
   private static final int CONTEXT_MENU_GROUP_PLAY = 14;
   private static final int CONTEXT_MENU_GROUP_PLAY_CACHED = 15;
   private static final int CONTEXT_MENU_GROUP_CONTROL_PAUSE = 16;
   private static final int CONTEXT_MENU_GROUP_CONTROL_STOP = 17;
   private static final int CONTEXT_MENU_GROUP_CONTROL_RESTART = 18;
   private static final int CONTEXT_MENU_GROUP_DELETE_CACHED_FILE = 19;

   // Tone types used as permission request codes.
   private static final int TONE_RINGTONE = 1;
   /**
    * Values 1 to 3 map onto RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, both
    * in applyToneWithPermission and in onRequestPermissionsResult, which recovers the tone type
    * from the request code alone.
    */
   private static final int TONE_NOTIFICATION = 2;
   private static final int TONE_ALARM = 3;

   /**
    * Request code for the system write-settings screen; onActivityResult matches it to resume a
    * parked tone request once the user returns from that screen.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;
   /**
    * Ids for the managed showDialog and removeDialog calls. onCreateDialog builds each dialog
    * once, and onPrepareDialog fills it on every show; preparing the wait dialog is what starts
    * the track info lookup.
    */
   private final static int TRACK_INFO_DIALOG = 2;
   private final static int TRACK_INFO_WAIT_DIALOG = 3;

   /**
    * 24 hours in milliseconds (24 × 60 × 60 × 1000), sent as the max age extra when the saved
    * playlist file is loaded; onCreate sends 0 instead when track info was showing or pending.
    */
   private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

   // instance state keys
   private static final String LIST_INDEX = "listIndex";
   /**
    * LIST_INDEX, CURRENT_TRACK and PLAYER_STATE go to the activity's own preferences in
    * saveListPosition, not into the Bundle; the KEY_ names below are written in
    * onSaveInstanceState and read back in onCreate.
    */
   private static final String CURRENT_TRACK = "currentTrack";
   private static final String PLAYER_STATE = "playerState";
   private static final String KEY_GETTINGTRACKINFO = "GettingTrackInfo";
   private static final String KEY_LASTBAD7_HTML = "LastBad7Html";
   private static final String KEY_SHOWINGTRACKINFO = "ShowingTrackInfo";
   private static final String KEY_TRACKINFO_SCROLLY = "TrackInfoScrollY";
   private static final String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
   private static final String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
   private static final String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
   private static final String KEY_TRACKINFO_YEAR = "TrackInfoYear";
   private static final String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
   private static final String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String KEY_NEED_PROGRESS = "StartProgressWhenActionReady";
   private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String KEY_PLAYLIST_IS_EXPANDABLE_ACTION = "PlaylistIsExpandable";
   private static final String KEY_STATUS_TEXT = "StatusText";

   /**
    * Keys in the named preferences file from getPrefs; the modes are stored as enum names and
    * parsed back with valueOf in getSavedRepeatMode and getSavedShuffleMode.
    */
   private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
   private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

   private static boolean defaultEnabled = true;
   /**
    * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
    * can be reached.
    */
   private static final AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle. refreshPlaybackUi and the Stopped and now-playing handlers
    * compare it with the no_track string to decide whether to replace or blank the title, and
    * onSaveInstanceState keeps it across recreation.
    */
   private String statusText;
   /**
    * Set from the binder in onServiceConnected and cleared in onDestroy; binding is asynchronous,
    * so the playback paths check it for null before use.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Holds the result of bindService for the cache service; onStart binds only while it is false
    * and onStop unbinds only while it is true.
    */
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Cancelled and cleared in onStop so no background pass outlives the visible screen.
    */
   private CacheSyncTask cacheTask;
   private View trackInfoView;
   /**
    * Contents of the track info dialog, filled by showTrackInfo and read by onPrepareDialog; they
    * are saved in the Bundle so a recreated activity can redraw the same dialog, and
    * trackInfoScrollY restores its scroll offset.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched. It is set before the wait dialog is shown and cleared when
    * a result arrives, the lookup is cancelled, or an asset cannot be opened; a non-null value
    * saved in the Bundle makes onCreate treat track info as pending.
    */
   AudioItem pendingItem;
   /**
    * The running info lookup; the wait dialog's cancel listener and onDestroy cancel it with
    * interruption.
    */
   TrackInfoTask infoTask;
   /**
    * Compared with an item's uri by isNewBadHtml; a live stream whose uri equals it skips the
    * stream info task and gets StreamInfo.empty(). Declared volatile, so a write on another thread
    * is visible to the main thread.
    */
   volatile String lastBadHtml;
   /**
    * True when the track arrays need expanding by the playlist manager; then the list is loaded or
    * expanded in the background, reloaded in onRestart and saved in onStop, instead of being built
    * directly from resources in onCreate.
    */
   private boolean playlistExpandable;
   private boolean autoPlayPending;
   private boolean retainingConfig;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh action whose expanded action view acts as the progress indicator; null before
    * onCreateOptionsMenu runs or when the menu drops the refresh action.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
    * start it once refreshMenuItem is found; it is also kept in the Bundle across recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh action; onCreate sets it for expandable
    * playlists.
    */
   private boolean needRefreshAction;
   /**
    * True while the track info dialog should be visible; onPrepareDialog fills the dialog only
    * when it is set, and the OK button or cancelling clears it.
    */
   boolean showingTrackInfo;
   /**
    * The list shown on screen. It can be a different object from the service's list;
    * isPlaylistActive compares the two with isSameAs to decide whether the controls mirror the
    * service.
    */
   private Playlist playlist;
   private CacheRequest infoLoader;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * App name id fetched from AppDefaults in onCreate while still -1; it feeds
    * AppDefaults.getAppName for the fallback share text.
    */
   int colorSeed = -1;
   /**
    * The tone request waiting for a permission or settings answer; -1 in both means nothing is
    * parked. The decline, cancel and completion paths reset both to -1.
    */
   private int pendingRingtoneType = -1;
   private int pendingTrackIndex = -1;
   /**
    * Player type read from PodcastPreferences on each onStart.
    */
   private PlayerType streamMode = PlayerType.STREAM;
   /**
    * Reused by showToast, so a new message replaces the text of the toast already made rather than
    * creating another one.
    */
   private Toast toast = null;
   /**
    * ARGB white with alpha 0xdf (223 of 255). applyToolbarColors replaces activeColor once a
    * swatch color or the toolbar theme resolves; activeColor tints the transport controls and
    * texts and the modes that are on, inactiveColor the shuffle and repeat icons while off.
    */
   private int activeColor = 0xdfffffff;
   private int inactiveColor = 0xdfffffff;
   /**
    * serviceBound turns true in onServiceConnected and false on disconnect or onStop;
    * bindInProgress marks a bindService call. onStart binds only when neither is set, and onStop
    * unbinds when either is.
    */
   private boolean serviceBound = false;
   private boolean bindInProgress = false;
   /**
    * Gate the context menu entries and their handlers; shareActionEnabled decides whether the
    * toolbar share item stays in the menu.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareActionEnabled = true;
   /**
    * Visibility the blinker gives the current time text on its next tick; it flips on every tick,
    * so the text alternates between shown and hidden while playback is paused.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity and so tied to the main thread's looper; track info results and
    * fallbacks are posted through it onto that thread.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
    * onServiceConnected or refreshList first runs with both a playlist and a service consumes it,
    * and resets it to -1 whether or not it played.
    */
   private int autoPlayTrack = -1;

   /**
    * Runs when AudioService binds; this is where the screen's list and the service's list are
    * reconciled and any launch-time auto play is started.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         // The binder carries a reference to the service object; later steps still check
         // audioService for null before using it.
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;
         // The controls are refreshed first, so the seek bar, times and buttons reflect the
         // service before any list handover below.
         refreshPlaybackUi();
         // A service paused on this screen's list makes the time text blink, the same as a Paused
         // broadcast does.
         if (audioService != null && isPlaylistActive() &&
               audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlink();
         }
         if (playlist != null && audioService != null) {
            // If the service already has a list with the same data, adopt it instead of replacing it.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null && serviceList.size() != 0) {
               // Adopting the service's own object keeps its current index and player state, and
               // the adapter is pointed at it so the rows show that state. A non-empty service
               // list with different tracks is left in place, so other playback is not replaced.
               if (playlist.isSameAs(serviceList)) {
                  playlist = serviceList;
                  audioService.startIndex = 0;
                  audioService.setAutoResume(false);
                  final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(serviceList);
                  }
               }
            } else {
               // A missing or empty service list takes this screen's list, with startIndex 0 and
               // auto-resume off.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoResume(false);
            }

            // Auto play if pending.
            if (autoPlayTrack >= 0) {
               // Auto play starts only when the service is stopped, or paused on another list; a
               // track playing, or paused on this same list, is left alone. The request is cleared
               // either way so a later reconnect does not fire it again.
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
         updateModeIcons();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only the flag is cleared here; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheBound = true;
         // Both calls run on every bind, and onStop unbinds, so they repeat on each onStart: the
         // service is switched to the shared cache file name and given this screen's own cache
         // file name for merging and deletion.
         cacheService.switchToFile("audio_cache.dat");
         cacheService.requestMergeAndDelete("Audio540173_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         infoLoader = null;
      }
   };

   /**
    * Ticks while paused to toggle the current time text; the tick interval is set inside
    * BlinkTimer, and stopBlink stops it and leaves the text visible.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Updates the seek bar and the time text periodically while playing.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run() {
         // The runnable reposts itself one second later through the seek bar only while the
         // service reports playing, so the loop ends by itself on pause or stop; refreshPlaybackUi
         // starts it again.
         if (audioService != null) {
            if (seekBar != null) {
               int progress = audioService.getPosition();
               // -1 means the service has no position, so the time text falls back to 0:00.
               if (progress != -1) {
                  seekBar.setProgress(progress);
                  setCurrentTimeText(TimeFormatter.format(progress));
               } else {
                  seekBar.setProgress(progress);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(this, 1000L);
               }
            }
         }
      }
   };

   /**
    * Builds the share text for an item: the title, then any of album, artist and year in
    * parentheses separated by commas, then the uri for remote items, all wrapped in the
    * listening_to string. For example title "Song", album "Live", artist "Band" and no year give
    * "Song (Live, Band)". With no title the uri alone is used; a null item or one with neither
    * gives "", which lets callers fall back to the app name.
    */
   private String describeTrack(AudioItem item)
   {
      String text = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasAlbum || hasArtist || hasYear) {
               title += " (";
               if (hasAlbum) {
                  title += album;
                  if (hasArtist) title += ", " + artist;
                  if (hasYear) title += ", " + year;
               } else if (hasArtist) {
                  title += artist;
                  if (hasYear) title += ", " + year;
               } else if (hasYear) title += year;
               title += ")";
            }
            // The title cannot be empty at this point, so a remote item always gets a space
            // between the title and its uri.
            text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         } else if (item.uri != null && item.uri.length() > 0) {
            // Fall back to the stream URL.
            text = item.uri;
         }
      }
      // The result is wrapped in the listening_to string unless the item gives no text.
      return text.length() > 0 ? getString(R.string.listening_to, text) : "";
   }

   /**
    * Sets a tone once storage write permission is held, or asks for it first. The request is
    * parked in pendingRingtoneType and pendingTrackIndex, and the request code is the tone type,
    * so onRequestPermissionsResult can finish it. When a rationale is due, a confirm dialog comes
    * first and declining or cancelling drops the parked request. With permission held, the three
    * tone types map to their RingtoneManager types and the parked request is cleared at once; any
    * other value sets nothing.
    */
   private void applyToneWithPermission(int ringtoneType, final int index)
   {
      pendingRingtoneType = ringtoneType;
      pendingTrackIndex = index;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which){
                     case DialogInterface.BUTTON_POSITIVE:
                        // The field still holds the tone type parked above and serves as the
                        // request code when the user confirms.
                        ActivityCompat.requestPermissions(Audio540173.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRingtoneType);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;

                     default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                     }
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
               }
            };
            showConfirmDialog(getString(R.string.file_save_permission_request), dialogClickListener, cancelListener);
            return;
         } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  ringtoneType);
            return;
         }
      } else {
         // Permission is granted.
         switch (ringtoneType) {
            case TONE_RINGTONE: startRingtoneSet(index, RingtoneManager.TYPE_RINGTONE); break;
            case TONE_NOTIFICATION: startRingtoneSet(index, RingtoneManager.TYPE_NOTIFICATION); break;
            case TONE_ALARM: startRingtoneSet(index, RingtoneManager.TYPE_ALARM); break;
            default: break;
         }
         pendingRingtoneType = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist, with maxAge in the max age
    * extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
    * PlaylistManagerReceiver, and the latter leads to expandPlaylist.
    */
   private void loadPlaylist(long maxAge) {
      final Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540173.PlaylistManager.action.LOAD",
            null, this, Audio540173_PlaylistManager.class);
      intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
            "Audio540173_playlist.json");
      intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * True for a non-null uri that differs from lastBadHtml; onPrepareDialog uses it to decide
    * whether a live stream gets a stream info task.
    */
   private boolean isNewBadHtml(String url) {
      return url != null && !url.equals(lastBadHtml);
   }

   /**
    * Turns a finished lookup into the track info dialog, with all UI work posted through handler.
    * It clears infoTask and pendingItem first, so the saved state no longer reports a lookup, then
    * removes the wait dialog. With real stream info the title gains the current song after a blank
    * line and the status lists online state, listeners and bitrate; null or StreamInfo.empty()
    * gives the plain item title and no status. Artist, album and year are blanked and the scroll
    * offset reset before TRACK_INFO_DIALOG is shown.
    */
   void showTrackInfo(final AudioItem item, final StreamInfo inputInfo)
   {
      infoTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run()
            {
               removeDialog(TRACK_INFO_WAIT_DIALOG);
               String strStatus;
               if (inputInfo != null && inputInfo != StreamInfo.empty()) {
                  String lineSeparator = System.getProperty("line.separator");
                  if (inputInfo.getSongTitle().length() > 0) {
                     trackInfoTitle = item.title + lineSeparator + lineSeparator + inputInfo.getSongTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }
                  // A non-zero status picks the online string and 0 the offline one; the five
                  // parts are joined with the platform line separator, so each appears on its own
                  // line in the dialog.
                  strStatus = getString(inputInfo.status != 0 ?
                     R.string.metadata_status_online : R.string.metadata_status_offline) +
                        lineSeparator +
                        getString(R.string.metadata_current_listeners,
                           Integer.valueOf(inputInfo.currentListeners),
                           Integer.valueOf(inputInfo.uniqueListeners)) + lineSeparator +
                        getString(R.string.metadata_peak_listeners, Integer.valueOf(inputInfo.peakListeners)) +
                     lineSeparator +
                        getString(R.string.metadata_max_listeners, Integer.valueOf(inputInfo.maxListeners)) +
                     lineSeparator +
                        getString(R.string.metadata_bitrate, Integer.valueOf(inputInfo.bitrate));
               } else {
                  trackInfoTitle = item.title;
                  strStatus = "";
               }
               trackInfoShoutcast = strStatus;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG);
               isNewBadHtml(item.uri);
            }
         });
      }
   }

   // The steps of a track info result that the listener and fallback helpers take on the main thread.
   void clearInfoTask() { infoTask = null; }
   void clearPendingInfoItem() { pendingItem = null; }
   void resetTrackInfoScroll() { trackInfoScrollY = 0; }

   /**
    * Tints the shuffle button: SHUFFLE gets activeColor on whatever drawable the button has, and
    * every other mode resets the drawable and uses inactiveColor.
    */
   void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         switch (mode) {
            case SEQUENTIAL: {
               imageView.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case SHUFFLE: {
               imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default: {
               imageView.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Applies a shuffle mode to the screen's list and the service's list, then updates the icon,
    * stores the mode name with commit, which writes synchronously, and shows the toast if the text
    * is non-empty. The service list is shuffled only when hasSameOrder does not report it matching
    * the screen's list; with no screen list it is shuffled.
    */
   void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         // The list is reordered only on switching to SHUFFLE; going back to SEQUENTIAL changes
         // just the mode field here.
         if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
      }
      Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
      if (serviceList != null) {
         serviceList.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
            serviceList.shuffle();
         }
      }
      updateShuffleIcon(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PREF_PLAYLIST_MODE, mode.name());
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * ONE_TRACK gets the repeat-one drawable and the other modes the plain repeat drawable; OFF and
    * unknown modes are tinted inactiveColor, ONE_TRACK and ALL_TRACKS activeColor.
    */
   void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         switch (mode) {
            case OFF: {
               imageView.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ONE_TRACK: {
               imageView.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ALL_TRACKS: {
               imageView.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
               // The next call replaces this filter, so ALL_TRACKS ends up tinted with
               // activeColor.
               imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default: {
               imageView.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Pushes the mode to the service and the screen's list, updates the icon and stores the mode
    * name, so getRepeatMode reads it back on the next launch and every menu refresh.
    */
   void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIcon(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PREF_REPEAT_MODE, mode.name());
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * Shows a dialog with the specified message and OK and Cancel buttons.
    *
    * @param message The dialog text.
    */
   private void showConfirmDialog(
      String message,
      DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener)
   {
      // One listener serves both buttons and tells them apart by which, BUTTON_POSITIVE or
      // BUTTON_NEGATIVE; a back press or outside touch goes to cancelListener instead, so callers
      // reset their parked state in both.
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(R.string.ok, clickListener)
         .setNegativeButton(R.string.cancel, clickListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Shows pause and hides play only when the service is playing this screen's list; a service
    * playing another list still leaves play visible here. The buttons are looked up when the
    * fields are still null.
    */
   private void updatePlayButtons(boolean isPlaying) {
      boolean ready = isPlaying && isPlaylistActive();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (ready) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (ready) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * True only when the cache service is bound and a file exists at the path it gives for the uri;
    * while the service is unbound it returns false.
    */
   private boolean isCachedFile(String uri) {
      return cacheService != null && uri != null && uri.length() > 0 &&
          new File(cacheService.getFilePath(uri)).exists();
   }

   /**
    * Used when the app may not write system settings: parks the tone request and, on confirm,
    * opens the system write-settings screen for this package. The result comes back in
    * onActivityResult with REQUEST_WRITE_SETTINGS, which retries applyToneWithPermission if
    * writing is now allowed.
    */
   private void requestSettingsWithPermission(int ringtoneType, int index) {
      pendingRingtoneType = ringtoneType;
      pendingTrackIndex = index;
      DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which){
               case DialogInterface.BUTTON_POSITIVE: {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package URI makes the settings screen open on this app's own entry.
                  intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                  startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                  break;
               }

               case DialogInterface.BUTTON_NEGATIVE: {
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
                  break;
               }

               default: {
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
               }
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
         }
      };
      showConfirmDialog(getString(R.string.write_settings_permission_request),
         dialogClickListener, cancelListener);
   }

   /**
    * Hands the service's playlist state over to a newly loaded list that holds the same tracks.
    */
   private void syncServicePlaylist(Playlist newList) {
      // Does nothing without a bound service and a new list. A service list that isSameAs newList
      // has its current track located in newList and its player state copied over; one with
      // different tracks makes the method return without touching the service. With no service
      // list, newList is simply handed to the service.
      if (audioService != null && newList != null) {
         Playlist serviceList = audioService.getPlaylist();
         if (serviceList != null) {
            Playlist.prepare();
            // A service list that is the very same object as newList needs no index mapping.
            // Only its player state is copied below.
            if (serviceList != newList) {
               if (!serviceList.isSameAs(newList)) {
                  return;
               }
               // The service list's index is trusted only if it still points at the item the
               // service is playing; otherwise newList is searched by item, then by uri. For
               // example, index 3 while the current item sits at 5 fails the check, and indexOf
               // returns 5.
               int positionToSet = serviceList.getCurrentIndex();
               if (positionToSet == -1 ||
                     !AudioItem.areSame(serviceList.getItem(positionToSet), audioService.getCurrentItem())) {
                  // List index invalid or not pointing at the current track, so do a lookup.
                  AudioItem currentTrack = audioService.getCurrentItem();
                  if (currentTrack != null) {
                     positionToSet = newList.indexOf(currentTrack);
                     if (positionToSet == -1) {
                        positionToSet = newList.indexOfUri(currentTrack.uri);
                     }
                  } else {
                     positionToSet = -1;
                  }
               }
               // -1 or an out-of-range result leaves newList's own current index as it was.
               if (newList.isValidIndex(positionToSet)) {
                  newList.setCurrentIndex(positionToSet);
               }
            }
            // Carry over the current player state so we keep playing.
            newList.playerState = audioService.getState();
         }
         audioService.setPlaylist(newList);
         audioService.startIndex = 0;
      }
   }

   /**
    * Null or empty messages show nothing.
    */
   private void showToast(String message)
   {
      if (message == null || message.length() <= 0) return;
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
         toast.setText(message);
         toast.show();
      }
   }

   /**
    * Derives the control colors. strip -1 means no swatch color, so activeColor takes the toolbar
    * theme's primary color when that attribute resolves, and keeps its earlier value when it does
    * not; any other strip is used directly. inactiveColor starts equal to activeColor and becomes
    * the theme's secondary color when the theme resolves. Play, pause, prev, next and the three
    * texts get activeColor; shuffle and repeat get inactiveColor until their mode icons are
    * updated.
    */
   private void applyToolbarColors(int strip)
   {
      if (strip == -1) {
         int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (themeRes != 0) {
            strip = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeRes));
            activeColor = strip;
         }
      } else {
         activeColor = strip;
      }
      inactiveColor = activeColor;
      int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeRes != 0) {
         inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeRes), activeColor);
      }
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
    * Sets the ringtone, notification or alarm sound from the given playlist item.
    *
    * @param index The playlist index of the track.
    * @param ringtoneType The {@link RingtoneManager} type to set.
    */
   private void startRingtoneSet(int index, int ringtoneType)
   {
      // Each check shows a long toast and stops: no external storage, no playlist, an index with
      // no item, a live stream, or a ringtone on a device without a phone radio. Passing all of
      // them hands the item, the playlist folder and the type to SetRingtoneService, whose outcome
      // is broadcast to SetRingtoneReceiver.
      if (!isExternalStorageMounted()) {
         String msg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
         Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
         return;
      }
      if (playlist == null) {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      AudioItem item = null;
      if (playlist.isValidIndex(index)) {
         item = playlist.getItem(index);
      }
      if (item == null) {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }

      if (item.type.isLiveStream()) {
         final String msg = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
         Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
         return;
      }
      // Notification and alarm sounds are still allowed on devices without telephony; only the
      // ringtone type is refused.
      if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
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
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   /**
    * Makes position current in the screen's list, hands that list to the service and sends the
    * play action with the index. The item comes from the adapter, so with no adapter item or no
    * service the index is still moved but nothing plays. trackTitleView is cleared so
    * refreshPlaybackUi takes the service's now-playing text; if the service is not bound, the same
    * intent binds it and the refresh waits for onServiceConnected.
    */
   private void playTrack(int position)
   {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(position) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoResume(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", position);
         startService(intent);
         trackTitleView = null;
         if (!serviceBound) {
            bindInProgress = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         refreshPlaybackUi();
      }
   }

   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   /**
    * "Audio" lowercased gives "audio", so this returns "audio_event".
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Returns a string with the type-specific label.
    *
    * @param type The ringtone type from {@link RingtoneManager}
    * @return The label.
    */
   private String getTypeLabel(int type)
   {
      int selStringId;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE: selStringId = R.string.ringtone; break;
         case RingtoneManager.TYPE_NOTIFICATION: selStringId = R.string.notification_sound; break;
         case RingtoneManager.TYPE_ALARM: selStringId = R.string.alarm_sound; break;
         // Only the three RingtoneManager types have labels; startRingtoneSet reaches this method
         // with types mapped from the tone constants, and anything else throws.
         default: { throw new IllegalArgumentException("Invalid type: " + String.valueOf(type)); }
      }
      return getString(selStringId);
   }

   /**
    * statusText is updated before the view, so the saved state and the no_track comparisons follow
    * the text even when the view is missing.
    */
   private void setTrackTitle(String text)
   {
      statusText = text;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   /**
    * Asks the playlist manager service to rebuild the list from the files, titles, descriptions
    * and types arrays and save it to the JSON file afterwards. A playlist carrying the id, source,
    * current modes and owner class is stored with setCurrentPlaylist before the service starts;
    * the answer arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh animation runs
    * meanwhile.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540173.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio540173_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = "Audio540173/playlist_9";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();
      Audio540173_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio540173_track_files);
      intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio540173_track_titles);
      intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio540173_track_descriptions);
      intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio540173_track_types);
      intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
            "Audio540173_playlist.json");
      intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshAnimation();
   }

   /**
    * Refreshes the RecyclerView and starts any pending auto-play.
    */
   private void refreshList()
   {
      // Without a RecyclerView there is nothing to show, and pending auto play is not tried
      // either.
      if (recyclerView == null) {
         return;
      }
      // The first call creates the adapter with this activity as all three listeners; later calls
      // only swap its playlist.
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
            playlist, R.layout.audio_list_row_audio540173));
      } else {
         final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      // Scrolls to the index saveListPosition stored, or row 0 when none was stored.
      restoreListPosition();
      // Auto play follows the same rule as in onServiceConnected, so whichever runs first with
      // both a playlist and a service consumes the request.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean bound = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||, so this reads: stopped, or paused with a different list.
            if (audioService.isStopped() || audioService.isPaused() && !bound) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else {
            if (!autoPlayPending) {
               return;
            }
            boolean bound = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !bound) {
               playTrack(0);
            }
         }
         autoPlayPending = false;
      }
   }

   /**
    * A named file that outlives this activity instance, holding the repeat and shuffle modes;
    * saveListPosition uses the activity's own getPreferences file instead.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * The stored mode wins, and getSavedRepeatMode yields OFF when nothing was stored, so the
    * runtime fallbacks are reached only when getPrefs returns null. getShuffleMode below follows
    * the same order with SEQUENTIAL.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode mode = getSavedRepeatMode();
      // If there are no preferences, fall back to the run time value.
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

   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = getSavedShuffleMode();
      // If there are no preferences, fall back to the run time value.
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

   /**
    * A stored name that is not an enum constant makes valueOf throw IllegalArgumentException.
    */
   private Playlist.RepeatMode getSavedRepeatMode()
   {
      SharedPreferences prefs = getPrefs();
      return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
         Playlist.RepeatMode.OFF.name())) : null;
   }

   private Playlist.ShuffleMode getSavedShuffleMode()
   {
      SharedPreferences prefs = getPrefs();
      return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
         Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
   }

   /**
    * Scrolls the RecyclerView to the saved index.
    */
   private void restoreListPosition()
   {
      // Reads the activity's private file that saveListPosition writes on pause and before a
      // refresh.
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         final int listIndex = prefs.getInt(LIST_INDEX, 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   /**
    * Saves the RecyclerView scroll position and the player UI state.
    */
   private void saveListPosition()
   {
      // Stores the first fully visible row, or 0 when the layout manager reports -1 because no row
      // is fully visible, plus the list's player state name and current index. Nothing is written
      // before the layout manager exists.
      if (layoutManager != null) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == -1) index = 0;
         final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt(LIST_INDEX, index);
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
    * Zeroes the seek bar and time text, used when the service reports Stopped.
    */
   private void resetProgress() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   /**
    * Checks if the currently active playlist is the audio service's playlist.
    *
    * @return True if the active playlist is the same one being used by audioService.
    */
   private boolean isPlaylistActive()
   {
      // False while no service is bound or the screen has no list.
      return this.audioService != null && this.playlist != null &&
         this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * Checks if the app can set system settings (such as the ringtone).
    *
    * @return True if yes, otherwise false.
    */
   private boolean canWriteSettings()
   {
      // Settings.System.canWrite exists from API 23; below that there is no runtime check, so true
      // is returned.
      if (Build.VERSION.SDK_INT >= 23) {
         return Settings.System.canWrite(this);
      } else {
         return true;
      }
   }

   /**
    * Checks if the device supports telephony.
    * @return true if the device has a phone radio, otherwise false.
    */
   private boolean hasTelephony() {
      // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private void startBlink() {
      if (blinker != null) {
         blinker.start();
      }
   }

   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Expanding the refresh item's action view shows the progress; without the item the request is
    * remembered in startProgressWhenReady for onCreateOptionsMenu.
    */
   private void startRefreshAnimation() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }

   /**
    * The remembered request is cleared even when there is no item to collapse, so a later menu
    * build does not restart the animation.
    */
   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }

   /**
    * Refreshes the UI based on the state of the playback service.
    */
   private void refreshPlaybackUi() {
      // Looks the seek bar up again each time, since onStop clears it. When the service holds this
      // screen's list and has a track, the bar takes the duration as max and the position, both
      // times are formatted, and the one-second progress loop starts while playing; a fresh change
      // listener seeks on user drags. Otherwise the bar is disabled, times read 0:00, the title
      // becomes no_track, blinking stops and the rows are redrawn.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (this.audioService != null && this.isPlaylistActive()) {
            seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
               seekBar.setMax(this.audioService.getDuration());
               // trackTitleView is null after playTrack or onStop, which forces the service's
               // now-playing text in; otherwise an existing real title is kept.
               if (this.trackTitleView == null || this.statusText == null ||
                  this.statusText.equals(getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getPosition();
               String positionText;
               if (position != -1) {
                  seekBar.setProgress(position);
                  positionText = TimeFormatter.format(position);
               } else {
                  seekBar.setProgress(0);
                  positionText = "0:00";
               }
               setCurrentTimeText(positionText);

               int duration = this.audioService.getDuration();
               String durationText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
               setTotalTimeText(durationText);

               if (this.audioService.isPlaying()) {
                  // Start updates to refresh seekbar progress and text label.
                  seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {
               @Override
               public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                  // Only user drags seek, so progress set by code does not feed back into the
                  // service; the list is checked again at drag time, and the time text follows the
                  // thumb either way.
                  if (fromUser && audioService != null) {
                     if (isPlaylistActive()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekbar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekbar) {
               }
            });
            this.updatePlayButtons(this.audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            this.updatePlayButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(getString(R.string.no_track));
            this.stopBlink();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Saves the playlist to file.
    */
   private void savePlaylist()
   {
      // Stores the screen's list in the manager's static slot first, then asks the manager service
      // to write it to the JSON file.
      Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540173.PlaylistManager.action.SAVE",
         null, this, Audio540173_PlaylistManager.class);
      intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
         "Audio540173_playlist.json");
      Audio540173_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void updateModeIcons() {
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
   }

   /**
    * Stops the blinking and shows the time text.
    */
   private void stopBlink() {
      // Does nothing until the time view has been looked up, since the restore of visibility needs
      // it.
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   @Override
   public final void onItemClick(int position)
   {
      // Negative positions are ignored; any other row starts playing through playTrack.
      if (position < 0) return;
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      // Each entry's item id is the row position, which onContextItemSelected reads back. The
      // ringtone entry also needs a phone radio; a row whose item is null still gets the tone and
      // share entries under a generic header.
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      // The screen title string serves as the analytics title.
      return getString(R.string.Audio540173_activity_title);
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

   @Override
   protected boolean isParentReachable() {
      // The check is delegated to the shared helper with the "material" key.
      return navigationHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Back from the write-settings screen: if writing is allowed now and a tone request is
      // parked, the flow restarts and may still ask for storage permission; otherwise the parked
      // request is dropped.
      if (requestCode == REQUEST_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
               applyToneWithPermission(pendingRingtoneType, pendingTrackIndex);
            }
         } else {
            pendingRingtoneType = -1;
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
   public void onClick(View view)
   {
      // Dispatches on view id. Play hands the screen's list to the service and plays its current
      // index, 0 without a list. Prev and next go to the service while this list is active, and
      // otherwise only move the list's own current index and redraw the rows, with a toast when
      // there is no list.
      if (view == null) {
         return;
      }
      int id = view.getId();
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
         }
      } else if (id == R.id.pause) {
         if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
      } else if (id == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      } else if (id == R.id.prev) {
         if (isPlaylistActive()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
         } else {
            if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      } else if (id == R.id.next) {
         if (isPlaylistActive()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
         } else {
            if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      } else if (id == R.id.indicator_shuffle) {
         // The toggle reads the saved mode through getShuffleMode rather than the list's own
         // field.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the
         // new mode.
         Playlist.RepeatMode mode = getRepeatMode();
         switch (mode) {
            case OFF: {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            }
            case ONE_TRACK: {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            }
            case ALL_TRACKS: {
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            }
            default:
               break;
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The item id holds the row position set when the menu was built; -1 and unknown groups go
      // to the superclass. Every handled group returns true, even when its preconditions failed
      // and nothing happened.
      final int position = item.getItemId();
      if (position == -1) {
         return super.onContextItemSelected(item);
      }
      int groupId = item.getGroupId();
      Intent intent = null;
      switch (groupId) {
         case CONTEXT_MENU_GROUP_TRACK_INFO: {
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  // onPrepareDialog reads pendingItem when the wait dialog is shown, and that is
                  // where the lookup starts.
                  pendingItem = audioItem;
                  showDialog(TRACK_INFO_WAIT_DIALOG);
               }
            }
            break;
         }
         case CONTEXT_MENU_GROUP_RINGTONE: {
            if (ringtoneEnabled) {
               // Tones need write access to system settings first; without it the settings screen
               // flow runs and resumes from onActivityResult.
               if (canWriteSettings()) {
                  applyToneWithPermission(TONE_RINGTONE, position);
               } else {
                  requestSettingsWithPermission(TONE_RINGTONE, position);
               }
            }
            break;
         }
         case CONTEXT_MENU_GROUP_NOTIFICATION: {
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  applyToneWithPermission(TONE_NOTIFICATION, position);
               } else {
                  requestSettingsWithPermission(TONE_NOTIFICATION, position);
               }
            }
            break;
         }
         case CONTEXT_MENU_GROUP_ALARM: {
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  applyToneWithPermission(TONE_ALARM, position);
               } else {
                  requestSettingsWithPermission(TONE_ALARM, position);
               }
            }
            break;
         }
         case CONTEXT_MENU_GROUP_SHARE: {
            if (shareEnabled) {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     String shareText = describeTrack(audioItem);
                     // An item that gives no text is shared as the app name inside the
                     // listening_to string.
                     if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, colorSeed));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
         }
         case CONTEXT_MENU_GROUP_CACHE_AND_PLAY: {
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               // Cache and play applies only to downloadable items that are not live streams. The
               // play intent names this index, the player type, the playlist id, the manager
               // prefix and the title, and carries a pending intent that reloads the playlist
               // file; the whole play intent is wrapped in a PendingIntent that goes with the
               // download request.
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  // Each PendingIntent gets its own request code from RequestCodes.next(), since
                  // the system treats pending intents with equal intents and the same request code
                  // as one.
                  int requestCode = RequestCodes.next();
                  Playlist currentPlaylist = playlist;
                  String title = audioItem.title;
                  Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null,
                        this, AudioService.class);
                  playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", position);
                  playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist != null) {
                     playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio540173_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title);
                  }
                  Intent loadIntent = Audio540173_PlaylistManager.createLoadIntent(this, "Audio540173_playlist.json");
                  playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (pendingIntent != null) {
                     // A bound cache service gets the request directly; otherwise the same request
                     // goes as a DOWNLOAD intent with AUTOPLAY true, and startService starts the
                     // cache service if needed.
                     if (cacheService != null) {
                        cacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
                     } else {
                        intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                        intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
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
         case CONTEXT_MENU_GROUP_CACHE: {
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  // A plain download takes the same route as above, bound call or DOWNLOAD intent,
                  // with AUTOPLAY false.
                  if (cacheService == null) {
                     intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null,
                         getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                     startService(intent);
                  } else {
                     cacheService.downloadFile(audioItem.uri);
                  }
               }
            }
            break;
         }
         case CONTEXT_MENU_GROUP_CANCEL_CACHE: {
            if (playlist != null && cacheService != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  cacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         }
         case CONTEXT_MENU_GROUP_PLAY:
         case CONTEXT_MENU_GROUP_PLAY_CACHED: {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
         }
         // Pause and stop act only on the row the service is currently playing from this list;
         // other rows are ignored.
         case CONTEXT_MENU_GROUP_CONTROL_PAUSE: {
            if (audioService != null && playlist != null &&
                  playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
               audioService.startIndex = 0;
               audioService.setAutoResume(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
         }
         case CONTEXT_MENU_GROUP_CONTROL_STOP: {
            if (audioService != null && playlist != null &&
                  playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
               audioService.startIndex = 0;
               audioService.setAutoResume(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
         }
         case CONTEXT_MENU_GROUP_CONTROL_RESTART: {
            // On the current row of the active list the service seeks to 0 and the stored progress
            // is reset; on any other row only the stored progress of that uri is reset, which
            // needs a bound cache service. Either change redraws the rows.
            if (audioService != null && playlist != null) {
               boolean updated = false;
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  audioService.startIndex = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.setItemProgress(playlist.getUri(position), 0);
                  }
                  updated = true;
               } else if (cacheService != null) {
                  cacheService.setItemProgress(playlist.getUri(position), 0);
                  updated = true;
               }
               if (updated) {
                  // Refresh the visible items to show the new cache state.
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         // Deletion uses the bound service when there is one and a DELETE intent otherwise,
         // mirroring the download cases.
         case CONTEXT_MENU_GROUP_DELETE_CACHED_FILE: {
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  if (cacheService == null) {
                     intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null,
                         getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                     startService(intent);
                  } else {
                     cacheService.deleteFile(audioItem.uri);
                  }
               }
            }
            break;
         }
         default: {
            return super.onContextItemSelected(item);
         }
      }
      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio540173_activity_title);

      // The stub is inflated in place with NO_ID, so the inflated root keeps its own id from the
      // layout instead of taking the stub's; a failed inflate hides the stub.
      ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
      if (musicControlsStub != null) {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         musicControlsStub.setInflatedId(View.NO_ID);
         if (musicControlsStub.inflate() == null) {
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
      final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // The app name id is fetched once per instance while the field still holds -1.
      if (colorSeed == -1) {
         colorSeed = AppDefaults.getAppNameId(this);
      }
      boolean trackInfoPending;
      // Restores the track info dialog state; a saved pendingItem means a lookup was interrupted,
      // which also counts as pending, so the playlist is loaded with max age 0.
      if (savedInstanceState != null) {
         trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWINGTRACKINFO);
         showingTrackInfo = trackInfoPending;
         lastBadHtml = savedInstanceState.getString(KEY_LASTBAD7_HTML);
         pendingItem = savedInstanceState.getParcelable(KEY_GETTINGTRACKINFO);
         if (pendingItem != null) {
            trackInfoPending = true;
         }
         trackInfoTitle = savedInstanceState.getString(KEY_TRACKINFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(KEY_TRACKINFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(KEY_TRACKINFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(KEY_TRACKINFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(KEY_TRACKINFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(KEY_TRACKINFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLLY, 0);

         statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         startProgressWhenReady = savedInstanceState.getBoolean(KEY_NEED_PROGRESS);
         needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE_ACTION);
      } else {
         trackInfoPending = false;
      }
      Intent intent = getIntent();
      // Auto play is read only on a fresh start, so a recreated activity does not replay the
      // track.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;
      // If the manager is already loading or expanding, as after a rotation mid-request, no new
      // request is made and PlaylistManagerReceiver picks up the result; the refresh animation
      // resumes while it expands. Otherwise an expandable list is loaded from file, and a plain
      // one is built straight from the resource arrays with the saved modes.
      if (!Audio540173_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio540173_track_types,
            R.array.Audio540173_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLIS : 0L);
         } else {
            Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
            playlistBuilder.id = "Audio540173/playlist_9";
            Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this, R.array.Audio540173_track_files,
               R.array.Audio540173_track_titles, R.array.Audio540173_track_descriptions,
               R.array.Audio540173_track_types);
            trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            trackBuilder.shuffleMode = getShuffleMode();
            trackBuilder.repeatMode = getRepeatMode();
            trackBuilder.ownerClassName = getClass().getName();
            playlist = trackBuilder.build();
            refreshList();
         }
      } else {
         if (savedInstanceState == null) {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio540173_track_types,
               R.array.Audio540173_track_files);
         }
         if (Audio540173_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }
      // The volume keys then adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }
      // -1 means no swatch yet, so the theme colors apply until onToolbarSwatchReady supplies one.
      applyToolbarColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch (id) {
         // Managed dialogs are created once per id and reused, and onPrepareDialog refills them on
         // every show; trackInfoView is kept for that refill and for saving the scroll offset.
         case TRACK_INFO_DIALOG: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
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
               .create();
            break;
         }
         case TRACK_INFO_WAIT_DIALOG: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the wait dialog cancels a running lookup and removes the dialog, so the
            // next showDialog builds it afresh; with no lookup running nothing else happens.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(TRACK_INFO_WAIT_DIALOG);
                  }
               }
            });
            break;
         }
         default: {
            dialog = super.onCreateDialog(id);
            break;
         }
      }
      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      // Share is pinned to the toolbar when the share action is enabled and removed otherwise.
      if (shareActionEnabled) {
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
      // The refresh item is kept only for expandable playlists; a refresh asked for earlier starts
      // here now that the item exists.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            startRefreshAnimation();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onDestroy() {
      // cancel(true) keeps the task's onPostExecute from running after the activity is gone.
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
      boolean handled;
      // goto_current_track only shows a toast. Refresh saves the scroll position before expanding,
      // so the rebuilt list can return to it; the repeat entries need a list to report as handled.
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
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
         case R.id.share: {
            String text = "";
            // Share prefers the service's now-playing text, then appends the uri of a remote
            // current item; with no track it describes the list's current item, and with neither
            // it falls back to the app name.
            if (audioService != null && audioService.hasTrack()) {
               String nowPlaying = audioService.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0 &&
                     !nowPlaying.equals(getString(R.string.no_track))) {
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
               text = describeTrack(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0
                  ? getString(R.string.listening_to, AppDefaults.getAppName(this, colorSeed)) : text;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
         }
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

   @Override
   public void onPause()
   {
      // The scroll position is saved each time the screen leaves the foreground.
      super.onPause();
      saveListPosition();
      retainingConfig = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      // Fills the info dialog from the trackInfo fields: a missing title shows track_has_no_title,
      // and each of artist, album, year, stream status and description hides its heading, divider
      // and text when empty.
      if (id == TRACK_INFO_DIALOG) {
         // A dialog restored while showingTrackInfo is false, or before its view exists, is left
         // as it is.
         if (!showingTrackInfo || trackInfoView == null) return;

         TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
         if (titleText != null) {
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
               getString(R.string.track_has_no_title));
         }

         View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
         View artistLine = trackInfoView.findViewById(R.id.artist_line);
         TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
         if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
         } else {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
               artistText.setText(trackInfoArtist);
               artistText.setVisibility(View.VISIBLE);
            }
         }

         View albumHeading = trackInfoView.findViewById(R.id.album_heading);
         View albumLine = trackInfoView.findViewById(R.id.album_line);
         TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
         if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (albumText != null) albumText.setVisibility(View.GONE);
         } else {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (albumText != null) {
               albumText.setText(trackInfoAlbum);
               albumText.setVisibility(View.VISIBLE);
            }
         }

         View yearHeading = trackInfoView.findViewById(R.id.year_heading);
         View yearLine = trackInfoView.findViewById(R.id.year_line);
         TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
         if (trackInfoYear == null || trackInfoYear.length() <= 0) {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (yearText != null) yearText.setVisibility(View.GONE);
         } else {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (yearText != null) {
               yearText.setText(trackInfoYear);
               yearText.setVisibility(View.VISIBLE);
            }
         }

         View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
         if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
         } else {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null) {
               shoutcastText.setText(trackInfoShoutcast);
               shoutcastText.setVisibility(View.VISIBLE);
            }
         }

         View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
         View descriptionLine = trackInfoView.findViewById(R.id.description_line);
         TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
         if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
         } else {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null) {
               descriptionText.setText(trackInfoDescription);
               descriptionText.setVisibility(View.VISIBLE);
               // The saved offset is posted to the scroll view, so the scroll runs after the new
               // text is laid out.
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
         }
      } else if (id == TRACK_INFO_WAIT_DIALOG) {
         // Showing the wait dialog starts the lookup for pendingItem: live streams get a stream
         // info task unless their uri equals lastBadHtml, assets are read through a file
         // descriptor, and other items go to a remote info task. Results go to listener objects
         // holding this activity and the item; with no pendingItem an error runnable is posted.
         final AudioItem item = pendingItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               if (isNewBadHtml(item.uri)) {
                  pendingItem = item;
                  StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio540173_StreamInfoListener(this, item));
                  infoTask = streamInfoTask;
                  streamInfoTask.execute(new String[]{item.uri});
                  return;
               }
               showTrackInfo(item, StreamInfo.empty());
               return;
            }
            pendingItem = item;
            Audio540173_TrackInfoListener callback = new Audio540173_TrackInfoListener(this, item);
            // Asset paths are joined to the playlist folder before opening.
            if (item.isAsset()) {
               AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
               infoTask = assetInfoTask;
               try {
                  String assetFile = item.uri;
                  String folder = (playlist != null) ? playlist.folder : null;
                  // Asset paths are relative to the playlist folder. For example,
                  // "music" and "a.mp3" give "music/a.mp3". A
                  // null or empty folder leaves the file name alone.
                  String assetFilePath = folder != null && !"".equals(folder) ? folder + "/" + assetFile : assetFile;
                  // openFd needs the asset stored uncompressed; otherwise it throws IOException,
                  // the lookup is cleared and the fallback is posted.
                  assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilePath)});
                  return;
               } catch (IOException ioe) {
                  ioe.printStackTrace();
                  infoTask = null;
                  pendingItem = null;
                  if (handler != null) {
                     handler.post(new Audio540173_TrackInfoFallback(this, item));
                  }
                  return;
               }
            }
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
            infoTask = remoteInfoTask;
            remoteInfoTask.execute(new String[]{item.uri});
            return;
         }
         if (handler != null) {
            handler.post(new Audio540173_TrackInfoErrorRunnable(this));
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Checks the submenu entries that match the saved modes each time the menu is shown.
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                  ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            int checkedId = R.id.repeat_mode_off;
            switch (getRepeatMode()) {
               case ONE_TRACK:
                  checkedId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  checkedId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem checkedItem = subMenu.findItem(checkedId);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
      // The request code is the tone type, so it maps back to a RingtoneManager type, and
      // pendingTrackIndex gives the row. Any result clears the parked request; other codes go to
      // the superclass.
      switch (requestCode) {
         case TONE_RINGTONE: {
            // An empty grantResults, as when the request is interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startRingtoneSet(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
         } break;
         case TONE_NOTIFICATION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startRingtoneSet(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
         } break;
         case TONE_ALARM: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startRingtoneSet(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
         } break;
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart()
   {
      // Back from the background with an expandable list: an EXPANDED status expands again and a
      // SAVED status reloads the saved file with the 24-hour max age.
      super.onRestart();
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio540173_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle inState)
   {
      super.onRestoreInstanceState(inState);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks a recreation for a configuration change; onPause clears the mark.
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Save activity state.
    *
    * @param outState The Bundle for saving the configuration.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      // The scroll offset is read from the live dialog view only while it is showing; otherwise no
      // scroll key is written and onCreate reads 0.
      super.onSaveInstanceState(outState);
      if (pendingItem != null) {
         outState.putParcelable(KEY_GETTINGTRACKINFO, pendingItem);
      }
      outState.putString(KEY_LASTBAD7_HTML, lastBadHtml);
      outState.putBoolean(KEY_SHOWINGTRACKINFO, showingTrackInfo);
      // Keep the scroll position of the track info dialog.
      if (showingTrackInfo && trackInfoView != null) {
         final View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
         if (trackInfoScrollView != null) {
            trackInfoScrollY = trackInfoScrollView.getScrollY();
            outState.putInt(KEY_TRACKINFO_SCROLLY, trackInfoScrollY);
         }
      }
      outState.putString(KEY_TRACKINFO_TITLE, trackInfoTitle);
      outState.putString(KEY_TRACKINFO_ALBUM, trackInfoAlbum);
      outState.putString(KEY_TRACKINFO_ARTIST, trackInfoArtist);
      outState.putString(KEY_TRACKINFO_YEAR, trackInfoYear);
      outState.putString(KEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(KEY_TRACKINFO_DESCRIPTION, trackInfoDescription);
      outState.putBoolean(KEY_NEED_PROGRESS, startProgressWhenReady);
      outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
      outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE_ACTION, playlistExpandable);
      outState.putString(KEY_STATUS_TEXT, statusText);
   }

   @Override
   public void onStart()
   {
      super.onStart();
      // The cache service keeps the download state of the tracks; it gets this screen's cache files.
      if (!cacheBound)
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

      // The audio service is bound with a START intent unless bound or binding already;
      // onServiceConnected then does the playlist handover. The three local receivers registered
      // below are unregistered in onStop, so broadcasts reach this screen only between those
      // calls.
      streamMode = PodcastPreferences.getPlayerType(this);
      if (!serviceBound && !bindInProgress) {
         bindInProgress = true;
         Intent audioServiceIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this,
               AudioService.class);
         audioServiceIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
         bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      // Each receiver is registered only while its field is null, and onStop clears the fields, so
      // every start registers once.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
         filter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
         filter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
         filter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter(
               "com.velvino.lguklaprojectoffln.Audio540173.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.velvino.lguklaprojectoffln.Audio540173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.velvino.lguklaprojectoffln.Audio540173.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.velvino.lguklaprojectoffln.Audio540173.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.velvino.lguklaprojectoffln.Audio540173.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
      refreshPlaybackUi();
   }

   @Override
   public void onStop()
   {
      // Undoes onStart: unbinds the cache service, saves an expandable list unless the manager is
      // still saving or expanding, cancels the cache pass, unbinds the audio service, unregisters
      // the receivers and drops the cached views so they are found again on the next start.
      super.onStop();

      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (playlistExpandable && !Audio540173_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      if (serviceBound || bindInProgress) {
         unbindService(audioConnection);
         serviceBound = false;
         bindInProgress = false;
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
      trackTitleView = null;
      seekBar = null;
      stopRefreshAnimation();
      stopBlink();
   }

   @Override
   protected void onToolbarSwatchReady(int color, int foregroundColor) {
      // -1 means no swatch color, so the controls background stays as it is; the foreground color
      // then tints the controls, with -1 again falling back to the theme.
      if (color != -1) {
         toolbarColor = color;
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarColors(foregroundColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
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
    * Handles the playlist manager's answers. LOADED and EXPANDED both adopt the manager's current
    * playlist, keep the repeat and shuffle modes from before, sync the service and refresh the
    * list and icons; LOADED also saves the list and refreshes playback, while EXPANDED ends the
    * refresh animation. NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING ends the
    * animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.velvino.lguklaprojectoffln.Audio540173.PlaylistManager.broadcast.PLAYLIST_LOADED"
               .equals(action)) {
            // Computed before playlist is replaced: true when the service has no list or one
            // matching the old screen list, in which case the new list is handed to it after the
            // sync.
            boolean userTriggeredPlayback = audioService != null && (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSameAs(playlist));
            // Keep the repeat and shuffle modes from before the loading.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newList = Audio540173_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
               playlist = newList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // The sync runs before the rows are drawn, so the service's current track is
               // already marked in the new list.
               syncServicePlaylist(playlist);
               refreshList();
               updateModeIcons();
               savePlaylist();
               if (userTriggeredPlayback) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               refreshPlaybackUi();
               if (audioService != null && isPlaylistActive() &&
                     audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlink();
               }
            }
            return;
         }
         if ("com.velvino.lguklaprojectoffln.Audio540173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
               .equals(action)) {
            // No usable saved file, so the list is rebuilt from the resource arrays instead.
            expandPlaylist();
            return;
         }
         if ("com.velvino.lguklaprojectoffln.Audio540173.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
               .equals(action)) {
            boolean userTriggeredPlayback = audioService != null && (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSameAs(playlist));
            // Keep the repeat and shuffle modes from before the expansion.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newList = Audio540173_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
               playlist = newList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();
               updateModeIcons();
               if (userTriggeredPlayback) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            stopRefreshAnimation();
            return;
         }
         if (!"com.velvino.lguklaprojectoffln.Audio540173.PlaylistManager.broadcast.PLAYLIST_SAVED"
               .equals(action)
               && "com.velvino.lguklaprojectoffln.Audio540173.PlaylistManager.broadcast.ERROR"
               .equals(action)) {
            String strState = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
            if (strState != null) {
               // valueOf throws for a status string that is not a PlaylistStatus constant.
               final PlaylistStatus status = PlaylistStatus.valueOf(strState);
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
    * Mirrors the service's broadcasts into the controls, but only while the service holds this
    * screen's list; broadcasts about another list are dropped.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlaylistActive()) {
            // Only update the UI if the current playlist really is playing.
            return;
         }
         if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
            String strState = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
            intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            // Playing refreshes everything and stops blinking; Paused shows play and blinks the
            // time; Stopped resets the bar and blanks a real title; Preparing shows the
            // now-playing text with the pause button and zero progress. The rows are then redrawn
            // for every state.
            final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
            switch (state) {
               case Playing: {
                  refreshPlaybackUi();
                  updatePlayButtons(true);
                  stopBlink();
                  break;
               }
               case Paused: {
                  updatePlayButtons(false);
                  startBlink();
                  break;
               }
               case Stopped: {
                  resetProgress();
                  updatePlayButtons(false);
                  stopBlink();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               }
               case Preparing: {
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayButtons(true);
                  stopBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               }
               default:
                  break;
            }
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // A seek broadcast moves the bar and the time text; a missing extra counts as 0.
               final int seekPosition = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
            return;
         }
         if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
            // An empty text becomes no_track; a text arriving while the service is stopped and a
            // real title is shown is blanked instead.
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                  && statusText != null && !statusText.equals(getString(R.string.no_track))) {
               text = "";
            }
            setTrackTitle(text);
            return;
         }
         if (!"com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)
               && "com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
            final String errorMessage = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Synchronizes the cache states of the playlist items with the cache and the player.
    */
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Activity whose playlist and services the task reads; it must be set before execute, since
       * doInBackground dereferences it.
       */
      Audio540173 owner;

      @Override
      protected final Object doInBackground(Object... params) {
         Playlist currentPlaylist = owner.playlist;
         boolean updated = false;
         if (currentPlaylist != null && owner.cacheService != null) {
            boolean cacheEnabled = NetworkState.canUseCache();
            boolean autoDownload = NetworkState.canDownload();
            if (owner.audioService != null) {
               boolean playing = owner.playlist.isSameAs(owner.audioService.getPlaylist());
               // When this list is not the service's, current is the empty item rather than the
               // service's track.
               AudioItem current = playing ? owner.audioService.getCurrentItem() : AudioItem.empty();
               int numItems = owner.playlist.size();
               updated = false;
               for (int i = 0; i < numItems && !isCancelled(); i++) {
                  AudioItem audioItem = owner.playlist.getItem(i);
                  if (audioItem != null) {
                     final String uri = audioItem.uri;
                     boolean currentItem = audioItem.matches(current);
                     if (owner.cacheService.hasItem(uri)) {
                        CacheItem ci = owner.cacheService.getCacheItem(uri);
                        if (ci.complete) {
                           if (!(cacheEnabled && owner.isCachedFile(uri))) {
                              owner.cacheService.setItemComplete(uri, false);
                              updated = true;
                           }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                           if (cacheEnabled && owner.isCachedFile(uri)) {
                              owner.cacheService.setItemComplete(uri, true);
                           } else {
                              owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                           }
                           updated = true;
                        }
                        CacheItem.CacheState state = ci.state;
                        // Only downloadable items that are not live streams are fetched from the
                        // queue.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                              owner.cacheService.downloadFile(audioItem.uri);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                              && (!playing || !currentItem)) {
                           owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                           updated = true;
                        }
                     }
                     // Mirror the player state on the currently playing item.
                     if (playing && currentItem) {
                        // Streaming wins over plain playing, so a playing item gets STREAMING or
                        // PLAYING and a paused one PAUSED.
                        CacheItem.CacheState playerState;
                        if (owner.audioService.isPlaying()) {
                           if (owner.audioService.isStreaming()) {
                              playerState = CacheItem.CacheState.STREAMING;
                           } else {
                              playerState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           // A player neither playing nor paused leaves the record alone and moves
                           // to the next item.
                           if (!owner.audioService.isPaused()) {
                              continue;
                           }
                           playerState = CacheItem.CacheState.PAUSED;
                        }
                        owner.cacheService.setItemState(uri, playerState);
                        updated = true;
                     }
                  }
               }
            } else {
               // Without the audio service only the file checks run; the continue statements skip
               // records that already agree with the disk.
               int numItems = owner.playlist.size();
               updated = false;
               for (int i = 0; i < numItems && !isCancelled(); i++) {
                  AudioItem audioItem = owner.playlist.getItem(i);
                  if (audioItem != null) {
                     final String uri = audioItem.uri;
                     if (owner.cacheService.hasItem(uri)) {
                        CacheItem ci = owner.cacheService.getCacheItem(uri);
                        if (ci.complete) {
                           if (cacheEnabled && owner.isCachedFile(uri)) {
                              continue;
                           }
                           owner.cacheService.setItemComplete(uri, false);
                        } else {
                           if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (cacheEnabled && owner.isCachedFile(uri)) {
                              owner.cacheService.setItemComplete(uri, true);
                           } else {
                              owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                           }
                        }
                        updated = true;
                     }
                  }
               }
            }
         } else if (owner.playlist != null) {
            AudioCacheService service = owner.cacheService;
         }
         return updated;
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object result) {
         // Rows are redrawn only when the pass was not cancelled and changed at least one record.
         Boolean updated = (Boolean) result;
         if (!this.isCancelled() && updated && owner.recyclerView != null) {
            final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
