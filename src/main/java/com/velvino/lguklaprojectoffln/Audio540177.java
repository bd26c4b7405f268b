/*
 * Shows one playlist of audio tracks with player controls, and drives playback by sending intents
 * to a bound AudioService. The list is built straight from resource arrays or, when those arrays
 * make it expandable, loaded, expanded and saved by Audio540177_PlaylistManager, which answers
 * through local broadcasts. AudioServiceReceiver keeps the seek bar, times, title and play/pause
 * buttons in step with the service, but only while the service holds this playlist. A bound
 * AudioCacheService handles downloads, and the context menu can also set a track as ringtone,
 * notification or alarm sound once the settings and storage permissions are granted. Track details
 * come from background tasks and appear in a dialog that is kept across recreation.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio540177 extends AndromoActivity
   implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   /**
    * Read once in onCreate, and only when there is no saved state, so a recreated activity never
    * autoplays again. In autoPlayTrack, -1 means no track is waiting to start.
    */
   private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
   private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
   /**
    * Bundle keys written in onSaveInstanceState and read back in onCreate. Both sides use these
    * constants, so a value can change as long as it stays distinct from the other keys in the same
    * bundle.
    */
   private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
   private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
   private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
   private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
   private static final String STATE_STATUS_TEXT = "StatusText";
   /**
    * Context menu items carry the playlist position as their item id and one of these numbers as
    * their group, and onContextItemSelected dispatches on the group. The ringtone, notification
    * and alarm groups are 1, 2 and 3. These are the same numbers setSound takes as its sound type
    * and sends as the permission request code.
    */
   private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
   private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
   private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
   private static final int CONTEXT_MENU_GROUP_SHARE = 4;
   private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
   private static final int CONTEXT_MENU_GROUP_ADD_DOWNLOAD = 12;
   private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
   private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;
   private static final int CONTEXT_MENU_GROUP_RESET_ITEM_PROGRESS = 18;
   private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
   private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
   private static final int CONTEXT_MENU_GROUP_PLAY_DOWNLOADED_TRACK = 15;
   private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
   private static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
   /**
    * Ids for the managed dialogs. showDialog(DIALOG_GETTING_TRACK_INFO) shows a progress dialog
    * whose preparation starts the info fetch, and showTrackInfo then shows DIALOG_TRACK_INFO with
    * the result.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   private int toolbarColor;
   /**
    * -1 marks a value not yet set. onCreate replaces it with AppDefaults.getAppNameId, and the
    * share paths pass it back to AppDefaults.getAppName.
    */
   int themeColor = -1;
   private String statusText;
   /**
    * Set in playerConnection.onServiceConnected and cleared in onDestroy, so every use checks it
    * for null. While it is null, updateSeekBar draws the idle state.
    */
   private AudioService audioService;
   private PlayerType playerType = PlayerType.STREAM;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager localBroadcast;
   private Toast toast = null;
   /**
    * Control colors, overwritten by applyToolbarColors. The shuffle and repeat icons use
    * primaryColor for an active mode and secondaryColor for an inactive one.
    */
   private int primaryColor = 0xdfffffff;
   private int secondaryColor = 0xdfffffff;
   /**
    * Holds the result of bindService, so a bind the system refuses is tried again on the next
    * onStart.
    */
   private boolean cacheBound;
   /**
    * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as a
    * bind is issued. onStart checks both so it does not bind twice before the connection arrives,
    * and onStop unbinds when either one is set.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   private AudioCacheService audioCacheService;
   private CacheRequest cacheRequest;
   private CacheSyncTask cacheSyncTask;
   private boolean ringtoneAllowed = true;
   private boolean notificationAllowed = true;
   private boolean alarmAllowed = true;
   private boolean shareAllowed = true;
   private boolean showShareAction = true;
   /**
    * Static, so shared by every instance of this activity in the process.
    */
   private static boolean showHints = true;
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   /**
    * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist position, kept across the
    * settings screen and the permission request. A value of -1 in both means nothing is waiting,
    * and each path that ends a request resets them.
    */
   private int pendingType = -1;
   private int pendingPosition = -1;
   /**
    * A stream URI. When the live stream to describe equals it, onPrepareDialog skips the network
    * fetch and shows an empty StreamInfo. Because the field is volatile, a value written from
    * another thread is seen here. It is saved and restored with the instance state.
    */
   volatile String lastBadHtml;
   private View trackInfoView;
   /**
    * Content of the track info dialog. showTrackInfo and the listener helpers set it, and it is
    * written to the bundle and read back in onCreate, so a recreated dialog shows the same text.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private Playlist currentPlaylist;
   private boolean playlistExpandable;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private boolean blinkVisible = false;
   private final Handler handler = new Handler();
   /**
    * Each tick flips the visibility of the current time. blinkVisible starts false, so the first
    * tick hides the text, the second shows it, and so on. stopBlinking ends the cycle and leaves
    * the text visible.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
                                                  {
                                                     @Override
                                                     public final void run()
                                                     {
                                                        if (currentTimeView != null)
                                                        {
                                                           currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                                                           blinkVisible = !blinkVisible;
                                                        }
                                                     }
                                                  });
   private boolean retainingInstance;
   /**
    * When true, the next onServiceConnected or refreshList starts track 0 instead of waiting for
    * the user. It is cleared once used, and also in every onCreate.
    */
   private boolean pendingRefresh;
   /**
    * Index to start once both the playlist and the service are available. Whichever of
    * onServiceConnected and refreshList sees both first consumes it and sets it back to -1.
    */
   private int autoPlayTrack = -1;
   private int lastRotation = -1;
   /**
    * The refresh menu entry, whose action view is expanded as a progress indicator.
    * progressPending records a request made before the menu existed, and needRefresh decides
    * whether the entry stays in the menu at all.
    */
   private MenuItem refreshItem;
   private boolean progressPending;
   private boolean needRefresh;
   /**
    * The item whose details are being fetched. It is non-null from the context menu choice until
    * the result arrives or the user cancels, and it is saved so a recreated activity restarts the
    * fetch. trackInfoTask is the running fetch, and showingTrackInfo is true while the info dialog
    * is up.
    */
   AudioItem pendingTrack;
   TrackInfoTask trackInfoTask;
   boolean showingTrackInfo;
   /**
    * Polls the service once a second to move the seek bar and the current time. It re-posts itself
    * only while the service reports playing, so a pause or stop ends the loop on its own.
    */
   private Runnable progressRunnable = new Runnable()
   {

      @Override
      public final void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               final int position = audioService.getPosition();
               // -1 means the service has no position. The bar then gets -1, which ProgressBar
               // clamps to 0, and the label resets to 0:00.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            }
         }
      }
   };
   /**
    * Receives AudioService once bound and lines the service's playlist up with this activity's
    * list, then consumes any waiting autoplay or refresh request.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {

      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         // The binder hands over the service through serviceRef. The null checks below allow for
         // get() returning nothing.
         audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         serviceBound = true;
         // Runs first so the controls show the service's current track, position and play/pause
         // state as soon as the connection exists.
         updateSeekBar();
         if (audioService != null)
         {
            if (isPlayingCurrentPlaylist())
            {
               // A service paused on this playlist gets the blinking time, just as
               // AudioServiceReceiver starts it on a Paused broadcast.
               if (audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  if (blinkTimer != null)
                  {
                     blinkTimer.start();
                  }
               }
            }
         }
         if (currentPlaylist != null)
         {
            if (audioService != null)
            {
               final Playlist serviceList = audioService.getPlaylist();
               // An empty or missing service list takes this activity's list, with autoResume off
               // and startIndex 0. These are the same settings every hand-over in this class uses.
               if (serviceList == null || serviceList.size() == 0)
               {
                  audioService.setPlaylist(currentPlaylist);
                  audioService.startIndex = 0;
                  audioService.setAutoResume(false);
               }
               else if (currentPlaylist.isSameAs(serviceList))
               {
                  // When the service already holds the same playlist, the activity adopts the
                  // service's object instead. Both then share one instance, and the adapter shows
                  // the service's current index and state.
                  currentPlaylist = serviceList;
                  audioService.startIndex = 0;
                  audioService.setAutoResume(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(serviceList);
                  }
               }
               // An autoplay request starts only if the service is stopped, or paused on a
               // different playlist. For example, with the service playing another list and
               // autoPlayTrack set to 3, nothing is played, but the request is still cleared.
               if (autoPlayTrack >= 0)
               {
                  if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist())))
                  {
                     playTrack(autoPlayTrack);
                  }
                  autoPlayTrack = -1;
                  pendingRefresh = false;
               }
               else if (pendingRefresh)
               {
                  playTrack(0);
                  pendingRefresh = false;
               }
            }
         }
         // The icons are drawn after the service is known, because currentRepeatMode and
         // currentShuffleMode can fall back to the service.
         updateShuffleIcon(currentShuffleMode());
         updateRepeatIcon(currentRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         serviceBound = false;
      }
   };
   private ServiceConnection cacheConnection = new ServiceConnection()
   {

      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheBound = true;
         // Chooses the shared cache file by name, then passes this activity's own cache file name
         // to requestMergeAndDelete.
         audioCacheService.switchToFile("audio_cache.dat");
         audioCacheService.requestMergeAndDelete("Audio540177_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         cacheRequest = null;
      }
   };

   /**
    * Lowercases "Audio_event" to "audio_event".
    */
   private static String getEventName()
   {
      return ("Audio" + "_event").toLowerCase();
   }

   /**
    * Until onCreateOptionsMenu has found the refresh item there is nothing to expand, so the
    * request is kept in progressPending and replayed there. The flag is also saved, so a recreated
    * activity resumes the indicator.
    */
   private void startRefreshProgress()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         progressPending = false;
      }
      else
      {
         progressPending = true;
      }
   }

   /**
    * Clears progressPending even when the menu does not exist, so an old request cannot restart
    * the indicator later.
    */
   private void stopRefreshProgress()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      progressPending = false;
   }

   @Override
   public void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      localBroadcast = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio540177_activity_title);
      // The controls live in a ViewStub that is inflated here, before any findViewById for the
      // buttons, seek bar or times.
      final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
      if (musicControlsStub != null)
      {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         // With View.NO_ID the inflated controls keep the ids from their own layout; the
         // lookups below depend on that.
         musicControlsStub.setInflatedId(View.NO_ID);
         if (musicControlsStub.inflate() == null)
         {
            musicControlsStub.setVisibility(View.GONE);
         }
      }
      // The play and pause buttons are cached in fields because updatePlayPause toggles their
      // visibility on every state change. The other controls only need a click listener.
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null)
      {
         prevButton.setOnClickListener(this);
      }
      final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null)
      {
         nextButton.setOnClickListener(this);
      }
      final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null)
      {
         shuffleIndicator.setOnClickListener(this);
      }
      final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
      {
         repeatIndicator.setOnClickListener(this);
      }
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      // Filled only the first time; an instance that already has a value keeps it.
      if (themeColor == -1)
      {
         themeColor = AppDefaults.getAppNameId(this);
      }
      boolean dialogShown;
      // Restores the dialog and control state. A saved pendingTrack counts as a dialog being
      // shown, which changes the maximum age used for the playlist load below.
      if (savedInstanceState != null)
      {
         dialogShown = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
         showingTrackInfo = dialogShown;
         lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
         pendingTrack = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
         if (pendingTrack != null)
         {
            dialogShown = true;
         }
         trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
         statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
         needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
         playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
      }
      else
      {
         dialogShown = false;
      }
      // Intent extras are read only on a fresh start, so rotating the screen does not trigger the
      // autoplay again.
      final Intent intent = getIntent();
      if (intent != null && savedInstanceState == null)
      {
         autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
         intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
      }
      pendingRefresh = false;
      // When the manager is idle, this instance decides how to get its list. When the manager is
      // already loading or expanding, for example for an instance from before a rotation, the
      // result reaches playlistReceiver as a broadcast, so no second request is made.
      if (!Audio540177_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio540177_track_types, R.array.Audio540177_track_files);
         if (playlistExpandable)
         {
            needRefresh = true;
            // With no dialog showing or restored, the load accepts a saved file up to 86400000 ms
            // old; otherwise it passes 0. An expandable list appears only after the
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
            startPlaylistLoad(!showingTrackInfo && !dialogShown ? 86400000L : 0L);
         }
         else
         {
            // A list that needs no expansion is built in place from the resource arrays and shown
            // at once. Its id is the same one startPlaylistExpand gives the expanded list.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = "Audio540177/playlist_12";
            builder = builder.fromResources(
               this, R.array.Audio540177_track_files, R.array.Audio540177_track_titles,
               R.array.Audio540177_track_descriptions, R.array.Audio540177_track_types);
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = currentShuffleMode();
            builder.repeatMode = currentRepeatMode();
            builder.ownerClassName = getClass().getName();
            currentPlaylist = builder.build();
            refreshList();
         }
      }
      else
      {
         // On a restore, the saved expandable and refresh flags stay as they were. Only a fresh
         // start recomputes them from the resource arrays.
         if (savedInstanceState == null)
         {
            playlistExpandable =
               Playlist.isExpandable(this, R.array.Audio540177_track_types, R.array.Audio540177_track_files);
            needRefresh = playlistExpandable;
         }
         if (Audio540177_PlaylistManager.isExpanding(this))
         {
            startRefreshProgress();
         }
      }
      // Makes the hardware volume keys change the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         lastRotation = display.getRotation();
      }
      // -1 tells applyToolbarColors to take the primary color from the toolbar theme.
      applyToolbarColors(-1);
   }

   /**
    * Finds the view lazily and does nothing if the layout has none, so callers need not check
    * whether the controls were inflated.
    */
   private void setCurrentTime(String value)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(value);
      }
   }

   private void setTotalTime(String value)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(value);
      }
   }

   /**
    * Redraws every control from the service. The seek bar is looked up on every call because
    * onStop drops the reference.
    */
   private void updateSeekBar()
   {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         // Without a bound service holding this playlist, the controls return to the idle state: a
         // disabled bar, 0:00 times, the no_track title, no blinking, and a redraw of the rows.
         if (audioService == null || !isPlayingCurrentPlaylist())
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPause(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());
               // The service text replaces the title only when there is none yet or it shows
               // no_track, so an error message or a streamed title is kept. playTrack clears
               // trackTitleView to force the new track's text here.
               if (trackTitleView == null || statusText == null ||
                   statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int pos = audioService.getPosition();
               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  setCurrentTime(TimeFormatter.format(pos));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               final int duration = audioService.getDuration();
               setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
               // Starts the one-second polling only for a playing service. A paused one shows its
               // last position without updates.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }
            // Each call sets a fresh listener, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {

               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // Only drags by the user seek. The setProgress calls from polling and broadcasts
                  // pass fromUser false and are ignored. The label follows the drag even when the
                  // service plays another list, but in that case nothing seeks.
                  if (fromUser && audioService != null)
                  {
                     if (isPlayingCurrentPlaylist())
                     {
                        audioService.seekTo(progress);
                     }
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });
            updatePlayPause(audioService.isPlaying());
         }
      }
   }

   /**
    * On a recreation, onSaveInstanceState has already stored pendingTrack, so clearing it here
    * does not stop the new instance from restarting the fetch. The running task is cancelled and
    * dropped.
    */
   @Override
   public void onDestroy()
   {
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrack = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Binds both services and registers the three local receivers, and onStop undoes each step. The
    * receiver fields are null exactly while the receivers are unregistered.
    */
   @Override
   public void onStart()
   {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      if (!serviceBound && !bindRequested)
      {
         bindRequested = true;
         // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
         // the service if it is not running.
         Intent serviceIntent =
            new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this, AudioService.class);
         serviceIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
         bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
      }
      // A false result leaves cacheBound false, so the bind is tried again on the next start.
      if (!cacheBound)
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
         IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540177.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.velvino.lguklaprojectoffln.Audio540177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.velvino.lguklaprojectoffln.Audio540177.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.velvino.lguklaprojectoffln.Audio540177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.velvino.lguklaprojectoffln.Audio540177.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            localBroadcast.registerReceiver(playlistReceiver, filter);
         }
      }
      // Brings the controls up to date with a service that is already bound. On a first start
      // audioService is still null, so this draws the idle state until onServiceConnected runs.
      updateSeekBar();
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Saves an expandable list unless the manager is already saving or expanding, since an
    * expansion started here saves its own result. It then unbinds, unregisters, and drops view
    * references that are looked up again after a restart.
    */
   @Override
   public void onStop()
   {
      super.onStop();
      if (playlistExpandable && !Audio540177_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylistFile();
      }
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // bindRequested alone is enough to unbind, since a bind issued but not yet connected must
      // also be released.
      if (serviceBound || bindRequested)
      {
         unbindService(playerConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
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
      // Dropped so that setTrackTitle and updateSeekBar look the views up again after a restart.
      trackTitleView = null;
      seekBar = null;
      stopRefreshProgress();
      // The blink starts again when the service is bound on the next onStart.
      stopBlinking();
   }

   /**
    * For an expandable list, returning to the activity rereads the manager's status. EXPANDED
    * starts a fresh expansion and skips the load, SAVED loads the file with a maximum age of
    * 86400000 ms, and any other status does nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (playlistExpandable)
      {
         AdManager.refresh();
         PlaylistStatus status = Audio540177_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            startPlaylistExpand();
            return;
         }
         if (status == PlaylistStatus.SAVED)
         {
            startPlaylistLoad(86400000L);
         }
      }
   }

   /**
    * The menu item id is the playlist position, which onContextItemSelected reads back. A null
    * item still gets the sound and share entries, under a generic header.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
      {
         AudioItem item = currentPlaylist.getItem(position);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneAllowed)
         {
            // hasPhoneService also returns true when no TelephonyManager is available, so the
            // ringtone entry is offered in that case too.
            if (hasPhoneService())
            {
               menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
         }
         if (notificationAllowed)
         {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed)
         {
            menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed)
         {
            menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The item id is the position added in onCreateItemContextMenu. INVALID_POSITION marks an
      // item from another menu, which the superclass handles.
      int index = item.getItemId();
      if (index == AdapterView.INVALID_POSITION)
      {
         return super.onContextItemSelected(item);
      }
      switch (item.getGroupId())
      {
          case CONTEXT_MENU_GROUP_TRACK_INFO:
          {
             if (currentPlaylist != null)
             {
                AudioItem current = currentPlaylist.getItem(index);
                if (current != null)
                {
                   // Only records the track and shows the progress dialog; onPrepareDialog starts
                   // the fetch for pendingTrack.
                   pendingTrack = current;
                   showDialog(DIALOG_GETTING_TRACK_INFO);
                }
             }
             break;
          }
          case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
          {
             if (currentPlaylist != null)
             {
                AudioItem current = currentPlaylist.getItem(index);
                // Only remote, non-live tracks can be downloaded; for any other track this choice
                // does nothing.
                if (current != null && current.isRemote() && !current.type.isLiveStream())
                {
                   // Each PendingIntent gets its own request code from RequestCodes.next().
                   // PendingIntents that differ only in extras and share a code are treated as the
                   // same one.
                   int code = RequestCodes.next();
                   Playlist playlist = currentPlaylist;
                   String title = current.title;
                   Intent altIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null, this, AudioService.class);
                   altIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);
                   altIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                   if (playlist != null)
                   {
                      altIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", playlist.id);
                   }
                   altIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX",
                                      Audio540177_PlaylistManager.getPrefsPrefix());
                   if (title != null && !title.isEmpty())
                   {
                      altIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title);
                   }
                   // Besides the playlist id and the manager's preference prefix, the play intent
                   // carries a PendingIntent for the manager's LOAD of the saved playlist file.
                   Intent loadIntent =
                      Audio540177_PlaylistManager.createLoadIntent(this, "Audio540177_playlist.json");
                   altIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
                                      PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                   PendingIntent altIntentPending = PendingIntent.getService(this, code, altIntent, 0);
                   if (altIntentPending != null)
                   {
                      // A bound cache service is called directly, with the play intent to fire
                      // after the download. When unbound, the same request goes out as a DOWNLOAD
                      // intent carrying the autoplay flag and intent as extras.
                      if (audioCacheService != null)
                      {
                         audioCacheService.requestDownload(current.uri, false, true, altIntentPending);
                      }
                      else
                      {
                         Intent serviceIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
                                                           null, getApplicationContext(), AudioCacheService.class);
                         serviceIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", current.uri);
                         serviceIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                         serviceIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", altIntentPending);
                         startService(serviceIntent);
                      }
                      getEventName();
                      getActivityTitleForAnalytics();
                   }
                   else
                   {
                      Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                   }
                }
             }
             break;
          }
          case CONTEXT_MENU_GROUP_ADD_DOWNLOAD:
          {
             if (currentPlaylist != null)
             {
                AudioItem current = currentPlaylist.getItem(index);
                if (current != null && current.isRemote() && !current.type.isLiveStream())
                {
                   // Same fallback as download-and-play: a DOWNLOAD intent without autoplay when
                   // the cache service is not bound, and a direct call when it is.
                   if (audioCacheService == null)
                   {
                      Intent serviceIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                      serviceIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", current.uri);
                      serviceIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                      startService(serviceIntent);
                   }
                   else
                   {
                      audioCacheService.downloadFile(current.uri);
                   }
                }
             }
             break;
          }
          // Cancelling needs the bound service; without it this choice does nothing.
          case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
          {
             if (currentPlaylist != null && audioCacheService != null)
             {
                AudioItem current = currentPlaylist.getItem(index);
                if (current != null)
                {
                   audioCacheService.cancelDownload(current.uri);
                }
             }
             break;
          }
          case CONTEXT_MENU_GROUP_PLAY_TRACK:
          case CONTEXT_MENU_GROUP_PLAY_DOWNLOADED_TRACK:
          {
             playTrack(index);
             getEventName();
             getActivityTitleForAnalytics();
             break;
          }
          // Pause and stop act only when the chosen row is the current item of the list the
          // service is playing. Any other row is ignored.
          case CONTEXT_MENU_GROUP_PAUSE_TRACK:
          {
             if (audioService != null && currentPlaylist != null &&
                 currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                 currentPlaylist.isCurrentIndex(index))
             {
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
             }
             break;
          }
          case CONTEXT_MENU_GROUP_STOP_TRACK:
          {
             if (audioService != null && currentPlaylist != null &&
                 currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                 currentPlaylist.isCurrentIndex(index))
             {
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
             }
             break;
          }
          // For the current item of the playing list, the player seeks to 0 and, if the cache
          // service is bound, the stored progress is cleared. For any other row only the stored
          // progress is cleared, which needs the cache service. Rows are redrawn only if something
          // changed.
          case CONTEXT_MENU_GROUP_RESET_ITEM_PROGRESS:
          {
             if (audioService != null && currentPlaylist != null)
             {
                boolean refresh = false;
                if (currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                    currentPlaylist.isCurrentIndex(index))
                {
                   audioService.startIndex = 0;
                   audioService.setAutoResume(false);
                   audioService.seekTo(0);
                   if (audioCacheService != null)
                   {
                      audioCacheService.setItemProgress(currentPlaylist.getUri(index), 0);
                   }
                   refresh = true;
                }
                else if (audioCacheService != null)
                {
                   audioCacheService.setItemProgress(currentPlaylist.getUri(index), 0);
                   refresh = true;
                }
                if (refresh)
                {
                   RecyclerView.Adapter adapter = recyclerView.getAdapter();
                   if (adapter != null)
                   {
                      adapter.notifyDataSetChanged();
                   }
                }
             }
             break;
          }
          case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
          {
             if (currentPlaylist != null)
             {
                AudioItem current = currentPlaylist.getItem(index);
                if (current != null)
                {
                   if (audioCacheService == null)
                   {
                      Intent serviceIntent =
                         new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                      serviceIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", current.uri);
                      startService(serviceIntent);
                   }
                   else
                   {
                      audioCacheService.deleteCached(current.uri);
                   }
                }
             }
             break;
          }
          // From API 23, writing system settings needs a separate grant. Without it,
          // requestWriteSettings asks for the grant, and onActivityResult resumes with the stored
          // type and position.
          case CONTEXT_MENU_GROUP_RINGTONE:
          {
             if (ringtoneAllowed)
             {
                if (canWriteSettings())
                {
                   setSound(1, index);
                }
                else
                {
                   requestWriteSettings(1, index);
                }
             }
             break;
          }
          case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
          {
             if (notificationAllowed)
             {
                if (canWriteSettings())
                {
                   setSound(2, index);
                }
                else
                {
                   requestWriteSettings(2, index);
                }
             }
             break;
          }
          case CONTEXT_MENU_GROUP_ALARM_SOUND:
          {
             if (alarmAllowed)
             {
                if (canWriteSettings())
                {
                   setSound(3, index);
                }
                else
                {
                   requestWriteSettings(3, index);
                }
             }
             break;
          }
          // Shares the track's description, or the listening_to text built around the app name
          // when describeTrack returns an empty string.
          case CONTEXT_MENU_GROUP_SHARE:
          {
             if (shareAllowed)
             {
                Intent intent = null;
                if (currentPlaylist != null)
                {
                   AudioItem current = currentPlaylist.getItem(index);
                   if (current != null)
                   {
                      String description = describeTrack(current);
                      if (description.length() == 0)
                      {
                         description = getString(
                                          R.string.listening_to, AppDefaults.getAppName(this, themeColor));
                      }
                      intent = new Intent(Intent.ACTION_SEND);
                      intent.setType("text/plain");
                      intent.putExtra(Intent.EXTRA_TEXT, description);
                   }
                   else
                   {
                      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                   }
                }
                else
                {
                   Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                {
                   startActivity(intent);
                }
             }
             break;
          }
          default:
          {
             return super.onContextItemSelected(item);
          }
      }
      return true;
   }

   /**
    * The refresh entry is kept only when needRefresh is set. Finding it here also replays a
    * progress indicator requested before the menu existed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (showShareAction)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      if (needRefresh)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if (progressPending)
         {
            startRefreshProgress();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the submenu entries that match the saved modes. For example, SHUFFLE checks
    * shuffle_mode_on, and any repeat mode other than ONE_TRACK or ALL_TRACKS checks
    * repeat_mode_off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
      if (shuffleMode != null)
      {
         SubMenu subShuffleModeMenu = shuffleMode.getSubMenu();
         if (subShuffleModeMenu != null)
         {
            Playlist.ShuffleMode mode = currentShuffleMode();
            MenuItem subMode = subShuffleModeMenu.findItem(
                (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (subMode != null)
            {
               subMode.setChecked(true);
            }
         }
      }
      MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
      if (repeatMode != null)
      {
         SubMenu subRepeatModeMenu = repeatMode.getSubMenu();
         if (subRepeatModeMenu != null)
         {
            Playlist.RepeatMode mode = currentRepeatMode();
            int id = R.id.repeat_mode_off;
            switch (mode)
            {
               case ONE_TRACK:
               {
                  id = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS:
               {
                  id = R.id.repeat_mode_all;
                  break;
               }
               default:
               {
                  break;
               }
            }
            MenuItem subMode = subRepeatModeMenu.findItem(id);
            if (subMode != null)
            {
               subMode.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = true;
      switch (item.getItemId())
      {
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         }
         case R.id.refresh:
         {
            // The scroll position is saved first so refreshList can restore it when the expanded
            // list arrives.
            saveListScroll();
            startPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            break;
         }
         // Prefers the service's now-playing text and adds the stream URI for a live stream; for
         // example, text "Jazz" and URI "u" give listening_to("Jazz") plus " u". Without a service
         // track it describes the playlist's current item. If all of that is empty, it falls back
         // to the app name.
         case R.id.share:
         {
            String description = "";
            if (audioService != null && audioService.hasTrack())
            {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 &&
                   !title.equals(getString(R.string.no_track)))
               {
                  description = getString(R.string.listening_to, title);
               }
               AudioItem nowPlaying = audioService.getCurrentItem();
               if (nowPlaying != null && nowPlaying.type.isLiveStream())
               {
                  if (description.length() > 0)
                  {
                     description += " ";
                  }
                  description += nowPlaying.uri;
               }
            }
            else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
            {
               description = describeTrack(currentPlaylist.getCurrentItem());
            }
            if (description.length() == 0)
            {
               description = getString(
                                R.string.listening_to, AppDefaults.getAppName(this, themeColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(intent);
            break;
         }
         case R.id.shuffle_mode_off:
         {
              setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
              // The shuffle entries return false so the superclass also sees the item. The repeat
              // entries do the same only when there is no playlist.
              handled = false;
              break;
         }
         case R.id.shuffle_mode_on:
         {
              setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
              handled = false;
              break;
         }
         case R.id.repeat_mode_off:
         {
            if (currentPlaylist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
               handled = false;
            }
            break;
         }
         case R.id.repeat_mode_single:
         {
            if (currentPlaylist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
               handled = false;
            }
            break;
         }
         case R.id.repeat_mode_all:
         {
            if (currentPlaylist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
               handled = false;
            }
            break;
         }
         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         }
         default:
         {
            handled = false;
         }
      }
      // handled short-circuits the call, so the superclass sees only items not handled above.
      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * The dialog's scroll offset is read from the live view only while the info dialog is showing.
    * Otherwise the key is absent and onCreate restores 0.
    */
   @Override
   public void onSaveInstanceState(Bundle bundle)
   {
      super.onSaveInstanceState(bundle);
      if (pendingTrack != null)
      {
         bundle.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrack);
      }
      bundle.putString(STATE_LAST_BAD_HTML, lastBadHtml);
      bundle.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
      if (showingTrackInfo)
      {
         if (trackInfoView != null)
         {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
               trackInfoScrollY = scrollView.getScrollY();
               bundle.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
         }
      }
      bundle.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
      bundle.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
      bundle.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
      bundle.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
      bundle.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      bundle.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
      bundle.putBoolean(STATE_START_PROGRESS, progressPending);
      bundle.putBoolean(STATE_NEED_REFRESH, needRefresh);
      bundle.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      bundle.putString(STATE_STATUS_TEXT, statusText);
   }

   /**
    * Marks that the activity is being recreated with retained state; onPause clears the flag
    * again.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   /**
    * Saves the list's first fully visible row each time the activity leaves the foreground.
    */
   @Override
   public void onPause()
   {
      super.onPause();
      saveListScroll();
      retainingInstance = false;
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int id = view.getId();
         // Play hands this activity's list to the service and starts its current index, or 0
         // without a list, so pressing play can switch the service to this playlist.
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               audioService.setPlaylist(currentPlaylist);
               audioService.startIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX",
                               (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
               intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev)
         {
            // With the service on this playlist, previous and next go to the service. Otherwise
            // only the highlighted row moves, and nothing plays until the user presses play.
            if (isPlayingCurrentPlaylist())
            {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (currentPlaylist != null)
            {
               currentPlaylist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next)
         {
            if (isPlayingCurrentPlaylist())
            {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (currentPlaylist != null)
            {
               currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Toggles between the two shuffle modes and announces the new one in a toast.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode currentMode = currentRepeatMode();
            switch (currentMode)
            {
               case OFF:
               {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               }
               case ONE_TRACK:
               {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               }
               case ALL_TRACKS:
               {
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               }
               default:
               {
                  break;
               }
            }
         }
      }
   }

   private void stopBlinking()
   {
      // Acts only after currentTimeView has been found by setCurrentTime; the text is left
      // visible.
      if (blinkTimer != null && currentTimeView != null)
      {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * The manager reads the playlist object through its static setter, not the intent, so
    * setCurrentPlaylist must run before startService. The intent carries only the file name.
    */
   private void savePlaylistFile()
   {
      Intent saveIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540177.PlaylistManager.action.SAVE",
                                       null, this, Audio540177_PlaylistManager.class);
      saveIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
                          "Audio540177_playlist.json");
      Audio540177_PlaylistManager.setCurrentPlaylist(currentPlaylist);
      startService(saveIntent);
   }

   /**
    * Asks the manager to rebuild the list from the resource arrays and save it afterwards. The
    * empty playlist passed through setCurrentPlaylist supplies the id, modes and owner, and the
    * array ids travel as extras. The indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
    * status arrives.
    */
   private void startPlaylistExpand()
   {
      Intent expandIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540177.PlaylistManager.action.EXPAND",
                                       null, getApplicationContext(), Audio540177_PlaylistManager.class);
      Playlist.PlaylistBuilder builder =
         new Playlist.PlaylistBuilder(this);
      builder.id = "Audio540177/playlist_12";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = currentShuffleMode();
      builder.repeatMode = currentRepeatMode();
      builder.ownerClassName = getClass().getName();
      Playlist playlist = builder.build();
      Audio540177_PlaylistManager.setCurrentPlaylist(playlist);
      expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Audio540177_track_files);
      expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Audio540177_track_titles);
      expandIntent.putExtra(
         "com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540177_track_descriptions);
      expandIntent.putExtra(
         "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540177_track_types);
      expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
                            "Audio540177_playlist.json");
      expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);
      startRefreshProgress();
   }

   /**
    * Negative positions from the adapter are ignored.
    */
   @Override
   public final void onItemClick(int position)
   {
      if (position < 0)
      {
         return;
      }
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   private void playTrack(int index)
   {
      if (currentPlaylist != null)
      {
         // The playlist's current index moves even if nothing can be played, so the row stays
         // selected.
         currentPlaylist.setCurrentIndex(index);
      }
      // The item comes from the adapter, so the index refers to the list as shown. A null adapter
      // or item stops here.
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = (playlistAdapter != null) ? playlistAdapter.getItem(index) : null;
      if (item != null && audioService != null)
      {
         audioService.setPlaylist(currentPlaylist);
         audioService.startIndex = 0;
         audioService.setAutoResume(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);
         startService(intent);
         // Clearing the view makes updateSeekBar replace the title with the new track's text.
         trackTitleView = null;
         // An unbound activity binds with the play intent itself, and onServiceConnected then
         // draws the controls. A bound one redraws at once.
         if (!serviceBound)
         {
            bindRequested = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
         }
         else
         {
            updateSeekBar();
         }
      }
   }

   /**
    * Shows pause only while the service plays this playlist and reports playing; in every other
    * case play is shown. The buttons are looked up lazily, as in onCreate.
    */
   private void updatePlayPause(final boolean isPlaying)
   {
      boolean is_streamer = false;
      if (isPlaying && isPlayingCurrentPlaylist())
      {
         is_streamer = true;
      }
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (is_streamer)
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
         if (is_streamer)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * True whenever the service holds this playlist, whether it is playing, paused or stopped.
    * Callers check the play state separately.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return audioService != null && currentPlaylist != null &&
             currentPlaylist.isSameAs(audioService.getPlaylist());
   }

   /**
    * Shows currentPlaylist, creating the adapter on the first call and swapping its list
    * afterwards, then restores the scroll position. With a bound service it also consumes a
    * waiting autoplay or refresh, using the same stopped-or-paused-elsewhere rule as
    * onServiceConnected. When unbound, the request waits for the connection.
    */
   private void refreshList()
   {
      if (recyclerView == null)
      {
         return;
      }
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio540177));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(currentPlaylist);
         }
      }
      restoreListScroll();
      if (currentPlaylist != null)
      {
         if (audioService != null)
         {
            boolean isSamePlaylist;
            if (autoPlayTrack >= 0)
            {
               isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
               if (audioService.isStopped() ||
                   (audioService.isPaused() && !isSamePlaylist))
               {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
            }
            else if (pendingRefresh)
            {
               isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
               if (audioService.isStopped() ||
                   (audioService.isPaused() && !isSamePlaylist))
               {
                  playTrack(0);
               }
            }
            else
            {
               // Neither request is waiting, so there is nothing to clear.
               return;
            }
            pendingRefresh = false;
         }
      }
   }

   /**
    * Holds the repeat and shuffle modes. The file name is not tied to this activity class.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Defaults to OFF when nothing was stored, and valueOf throws for a stored name that is not a
    * RepeatMode. Returns null only without preferences, which is the only case where
    * currentRepeatMode falls back to the playlist, then the service, then OFF.
    */
   private Playlist.RepeatMode savedRepeatMode()
   {
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         return Playlist.RepeatMode.valueOf(
            prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      return null;
   }

   private Playlist.ShuffleMode savedShuffleMode()
   {
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         return Playlist.ShuffleMode.valueOf(
            prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      return null;
   }

   /**
    * The stored mode wins; otherwise the playlist's mode, then the service's, then OFF.
    */
   private Playlist.RepeatMode currentRepeatMode()
   {
      Playlist.RepeatMode mode = savedRepeatMode();
      if (mode == null)
      {
         if (currentPlaylist != null)
         {
            mode = currentPlaylist.repeatMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getRepeatMode();
         }
         else
         {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   private Playlist.ShuffleMode currentShuffleMode()
   {
      Playlist.ShuffleMode mode = savedShuffleMode();
      if (mode == null)
      {
         if (currentPlaylist != null)
         {
            mode = currentPlaylist.shuffleMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getShuffleMode();
         }
         else
         {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   /**
    * Uses the activity's own preferences, written by saveListScroll. The top row defaults to 0.
    */
   private void restoreListScroll()
   {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         int topIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(topIndex);
         }
      }
   }

   private void saveListScroll()
   {
      if (layoutManager != null)
      {
         // NO_POSITION comes back when no row is completely visible, for example with an empty
         // list, and is stored as 0.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION)
         {
            listIndex = 0;
         }
         final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", listIndex);
               if (currentPlaylist != null)
               {
                  // The list's player state and current track are stored next to the scroll index.
                  // commit writes them synchronously before the activity moves on.
                  editor.putString("playerState", currentPlaylist.playerState.name());
                  editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * A primaryColor of -1, which is also the int value of opaque white, means take the color from
    * the toolbar theme. Without a toolbar theme attribute, the previous primaryColor stays and
    * secondaryColor equals it.
    */
   private void applyToolbarColors(final int primaryColor)
   {
      if (primaryColor == -1)
      {
         int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0)
         {
            this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
         }
      }
      else
      {
         this.primaryColor = primaryColor;
      }
      secondaryColor = this.primaryColor;
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
         secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.primaryColor);
      }
      // The playback buttons, title and times take the primary color. The shuffle and repeat icons
      // take the secondary color until updateShuffleIcon and updateRepeatIcon recolor an active
      // mode.
      ImageView playButton = (ImageView)findViewById(R.id.play);
      if (playButton != null)
      {
         playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseButton = (ImageView)findViewById(R.id.pause);
      if (pauseButton != null)
      {
         pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitle = (TextView)findViewById(R.id.track_title);
      if (trackTitle != null)
      {
         trackTitle.setTextColor(this.primaryColor);
      }
      TextView trackPosition = (TextView)findViewById(R.id.time_current);
      if (trackPosition != null)
      {
         trackPosition.setTextColor(this.primaryColor);
      }
      ImageView prevButton = (ImageView)findViewById(R.id.prev);
      if (prevButton != null)
      {
         prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextButton = (ImageView)findViewById(R.id.next);
      if (nextButton != null)
      {
         nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffleIcon != null)
      {
         shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIcon != null)
      {
         repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTime = (TextView)findViewById(R.id.time_total);
      if (totalTime != null)
      {
         totalTime.setTextColor(this.primaryColor);
      }
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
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

   /**
    * A swatch of -1 leaves the control bar background unchanged. A text color of -1 makes
    * applyToolbarColors use the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor)
   {
      if (swatchColor != -1)
      {
         toolbarColor = swatchColor;
         LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControls != null)
         {
            musicControls.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarColors(textColor);
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio540177_activity_title);
   }

   /**
    * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException; the
    * callers here pass only the three handled types.
    */
   private String describeSoundType(int soundType)
   {
      int resId;
      switch (soundType)
      {
          case RingtoneManager.TYPE_RINGTONE:
          {
             resId = R.string.ringtone;
             break;
          }
          case RingtoneManager.TYPE_NOTIFICATION:
          {
             resId = R.string.notification_sound;
             break;
          }
          case RingtoneManager.TYPE_ALARM:
          {
             resId = R.string.alarm_sound;
             break;
          }
          default:
          {
             throw new IllegalArgumentException("Invalid type: " + soundType);
          }
      }
      return getString(resId);
   }

   private boolean hasPhoneService()
   {
      final TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having a phone, so the ringtone entry is offered.
      return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private static boolean isExternalStorageMounted()
   {
      final String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state);
   }

   /**
    * Settings.System.canWrite exists from API 23. Earlier versions have no such runtime grant, so
    * this reports true.
    */
   private boolean canWriteSettings()
   {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                 Settings.System.canWrite(this) : true;
   }

   /**
    * False without a bound cache service or a file name; otherwise it checks the path the cache
    * service gives for that name.
    */
   private boolean cachedFileExists(String fileName)
   {
      return audioCacheService != null && fileName != null && fileName.length() > 0 &&
             new File(audioCacheService.getFilePath(fileName)).exists();
   }

   /**
    * Stores the request, then asks the user. OK opens the system page for this package's settings
    * permission with request code 50, which onActivityResult reads back. Cancel reaches the
    * default branch through the shared listener, and dismissing the dialog goes through the cancel
    * listener; both clear the stored request.
    */
   private void requestWriteSettings(final int soundType, final int position)
   {
      pendingType = soundType;
      pendingPosition = position;
      showConfirm(
         getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int id)
               {
                  switch (id)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                          final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                          startActivityForResult(intent, 50);
                          break;
                     }
                     default:
                     {
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                     }
                  }
               }
            },
            new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                 pendingType = -1;
                 pendingPosition = -1;
               }
            });
   }

   /**
    * Needs the external storage permission first. The request code is the sound type, so
    * onRequestPermissionsResult knows which sound to set and takes the position from
    * pendingPosition. Once permission is granted, the sound is set at once and the stored request
    * is cleared.
    */
   private void setSound(final int soundType, final int position)
   {
      pendingType = soundType;
      pendingPosition = position;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED)
      {
         // When the system suggests an explanation, the request is sent only after the user
         // confirms, using the pendingType stored above as the code.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirm(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int id)
                  {
                     switch (id)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                           ActivityCompat.requestPermissions(
                              Audio540177.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                           break;
                        }
                        default:
                        {
                           pendingType = -1;
                           pendingPosition = -1;
                           break;
                        }
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                      pendingType = -1;
                      pendingPosition = -1;
                  }
               });
         }
         else
         {
            ActivityCompat.requestPermissions(
               this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
         }
         return;
      }
      // 1, 2 and 3 map to the ringtone, notification and alarm types; any other number does
      // nothing.
      switch (soundType)
      {
          case 1:
          {
             startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
             break;
          }
          case 2:
          {
             startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
             break;
          }
          case 3:
          {
             startSetRingtone(position, RingtoneManager.TYPE_ALARM);
             break;
          }
          default:
          {
             break;
          }
      }
      pendingType = -1;
      pendingPosition = -1;
   }

   /**
    * Checks in turn for mounted external storage, a playlist, a valid non-live item, and a phone
    * when setting a ringtone, and shows a toast for the first check that fails. When all pass,
    * SetRingtoneService gets the item, the playlist folder and the type.
    */
   private void startSetRingtone(int position, int soundType)
   {
      if (isExternalStorageMounted())
      {
         if (currentPlaylist != null)
         {
            AudioItem selectedItem = null;
            if (currentPlaylist.isValidIndex(position))
            {
               selectedItem = currentPlaylist.getItem(position);
            }
            if (selectedItem != null)
            {
               if (!selectedItem.type.isLiveStream())
               {
                  if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE)
                  {
                     Intent setRingtoneService =
                        new Intent(this, SetRingtoneService.class);
                     setRingtoneService.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", selectedItem);
                     setRingtoneService.putExtra(
                        "com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                     setRingtoneService.putExtra(
                        "com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", soundType);
                     startService(setRingtoneService);
                  }
                  else
                  {
                     Toast.makeText(
                        this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(
                     this, getString(R.string.unable_to_set_live_stream, describeSoundType(soundType)),
                          Toast.LENGTH_LONG).show();
               }
            }
            else
            {
               Toast.makeText(
                  this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeSoundType(soundType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Builds the share text. Title "Song", album "A", artist "B" and no year give "Song (A, B)"; a
    * stream then adds a space and its URI. An untitled track uses its URI alone, and a null track
    * gives "".
    */
   private String describeTrack(AudioItem track)
   {
      String description = "";
      if (track != null)
      {
         String title = track.title;
         if (title == null || title.length() == 0)
         {
            String uri = track.uri;
            if (uri != null && uri.length() > 0)
            {
               description = track.uri;
            }
         }
         else
         {
            String album = track.album;
            String artist = track.artist;
            String year = track.year;
            boolean hasAlbum = false;
            boolean hasArtist = false;
            boolean hasYear = false;
            if (album != null && album.length() > 0)
            {
               hasAlbum = true;
            }
            if (artist != null && artist.length() > 0)
            {
               hasArtist = true;
            }
            if (year != null && year.length() > 0)
            {
               hasYear = true;
            }
            description = title;
            // For example, title "Song" with artist "B" and year "1999" but no album gives "Song
            // (B, 1999)". A title with none of the three stays "Song".
            if (hasAlbum || hasArtist || hasYear)
            {
               description += " (";
               if (hasAlbum)
               {
                  description += album;
                  if (hasArtist)
                  {
                     description += ", " + artist;
                  }
                  if (hasYear)
                  {
                     description += ", " + year;
                  }
               }
               else if (hasArtist)
               {
                  description += artist;
                  if (hasYear)
                  {
                     description += ", " + year;
                  }
               }
               else if (hasYear)
               {
                  description += year;
               }
               description += ")";
            }
            // Only a titled track reaches this point, so an untitled live stream shows its URI
            // once, from the branch above.
            if (track.type.isLiveStream())
            {
               if (description.length() > 0)
               {
                  description += " ";
               }
               description += track.uri;
            }
         }
      }
      // Every non-empty result is wrapped in the listening_to text.
      return description.length() > 0 ? getString(R.string.listening_to, description) : "";
   }

   /**
    * Both buttons share clickListener, which tells them apart by BUTTON_POSITIVE and
    * BUTTON_NEGATIVE. cancelListener covers dismissal by back press or a touch outside.
    */
   private void showConfirm(
      String message,
      DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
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
    * Applies the mode to the service and the playlist, redraws the icon and stores the mode, so
    * the next currentRepeatMode returns it. The toast appears only for a non-empty message.
    */
   private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if (currentPlaylist != null)
      {
         currentPlaylist.repeatMode = repeatMode;
      }
      updateRepeatIcon(repeatMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * The activity's list is shuffled when shuffling turns on.
    */
   private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message)
   {
      if (currentPlaylist != null)
      {
         currentPlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            currentPlaylist.shuffle();
         }
      }
      Playlist serviceList = null;
      if (audioService != null)
      {
         serviceList = audioService.getPlaylist();
      }
      if (serviceList != null)
      {
         serviceList.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            // The service's list is shuffled separately only when it is a different playlist, so
            // the same playlist is not shuffled a second time.
            if (currentPlaylist == null || !serviceList.isSameAs(currentPlaylist))
            {
               serviceList.shuffle();
            }
         }
      }
      updateShuffleIcon(shuffleMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * SEQUENTIAL restores the plain drawable in the inactive color. SHUFFLE keeps the drawable and
    * turns the icon the active color.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleIcon != null)
      {
         int color;
         switch (shuffleMode)
         {
            case SEQUENTIAL:
            {
               shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = secondaryColor;
               break;
            }
            case SHUFFLE:
            {
               color = primaryColor;
               break;
            }
            default:
            {
               shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }
         shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain drawable, in
    * the inactive and active color respectively.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
   {
      ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIcon != null)
      {
         int color;
         switch (repeatMode)
         {
            case OFF:
            {
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = secondaryColor;
               break;
            }
            case ONE_TRACK:
            {
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = primaryColor;
               break;
            }
            case ALL_TRACKS:
            {
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = primaryColor;
               break;
            }
            default:
            {
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }
         repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * One Toast is reused, so quick taps on shuffle or repeat replace the text of the shown toast
    * instead of queueing new ones.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * The framework creates each managed dialog once and reuses it until removeDialog, calling
    * onPrepareDialog before every show. The progress dialog is removed after each fetch so the
    * next one starts fresh.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         case DIALOG_GETTING_TRACK_INFO:
         {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling stops the fetch and forgets the track. If no task is running, the
            // listener leaves everything as it is.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrack = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            return dialog;
         }
         case DIALOG_TRACK_INFO:
         {
            final LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
               .setCancelable(true)
               .setView(trackInfoView)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                   {
                      @Override
                      public void onClick(DialogInterface dialog, int id)
                      {
                         showingTrackInfo = false;
                      }
                   })
                 .setOnCancelListener(new DialogInterface.OnCancelListener()
                      {
                         @Override
                         public void onCancel(DialogInterface dialog)
                         {
                            showingTrackInfo = false;
                         }
                      })
               .create();
         }
         default:
         {
            return super.onCreateDialog(id);
         }
      }
   }

   /**
    * For the info dialog, fills the five sections from the trackInfo fields; for the progress
    * dialog, starts the fetch for pendingTrack. Because this runs at every show, it also restarts
    * a fetch for a restored pendingTrack after recreation.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_TRACK_INFO)
      {
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (title != null)
            {
               title.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ?
                  getString(R.string.track_has_no_title) : trackInfoTitle);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // An empty section hides its heading, divider and text together. The same pattern
            // repeats for album, year, stream details and description.
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.GONE);
               }
               if (artist != null)
               {
                  artist.setVisibility(View.GONE);
               }
            }
            else
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artist != null)
               {
                  artist.setText(trackInfoArtist);
                  artist.setVisibility(View.VISIBLE);
               }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null)
               {
                  albumLine.setVisibility(View.GONE);
               }
               if (album != null)
               {
                  album.setVisibility(View.GONE);
               }
            }
            else
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null)
               {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (album != null)
               {
                  album.setText(trackInfoAlbum);
                  album.setVisibility(View.VISIBLE);
               }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0)
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null)
               {
                  yearLine.setVisibility(View.GONE);
               }
               if (year != null)
               {
                  year.setVisibility(View.GONE);
               }
            }
            else
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null)
               {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (year != null)
               {
                  year.setText(trackInfoYear);
                  year.setVisibility(View.VISIBLE);
               }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcast != null)
               {
                  shoutcast.setVisibility(View.GONE);
               }
            }
            else
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcast != null)
               {
                  shoutcast.setText(trackInfoShoutcast);
                  shoutcast.setVisibility(View.VISIBLE);
               }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setVisibility(View.GONE);
               }
            }
            else
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // Posted so the scroll happens after the dialog's layout, when the content
                     // has its height. This is done only when a description exists.
                     scrollView.post(new Runnable()
                                     {
                                        @Override
                                        public final void run()
                                        {
                                           scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                     });
                  }
               }
            }
         }
      }
      else if (id == DIALOG_GETTING_TRACK_INFO)
      {
         final AudioItem track = pendingTrack;
         if (track != null)
         {
            if (track.type.isLiveStream())
            {
               // A live stream whose URI equals lastBadHtml skips the fetch and shows the dialog
               // with an empty StreamInfo.
               if (isDifferentFromLastBad(track.uri))
               {
                  pendingTrack = track;
                  StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio540177_StreamInfoListener(this, track));
                  trackInfoTask = streamInfoTask;
                  streamInfoTask.execute(track.uri);
               }
               else
               {
                  showTrackInfo(track, StreamInfo.empty());
               }
            }
            else
            {
               pendingTrack = track;
               if (track.isAsset())
               {
                  AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio540177_TrackInfoListener(this, track));
                  trackInfoTask = assetInfoTask;
                  try
                  {
                     String file = track.uri;
                     // Asset paths are relative to the playlist folder; for example, folder
                     // "music" and URI "a.mp3" open "music/a.mp3".
                     String folderName = (currentPlaylist != null) ? currentPlaylist.folder : null;
                     if (folderName != null && !"".equals(folderName))
                     {
                        file = folderName + "/" + file;
                     }
                     assetInfoTask.execute(getAssets().openFd(file));
                  }
                  catch (IOException exception)
                  {
                     // A missing asset clears the fetch state and posts
                     // Audio540177_TrackInfoFallback for the track to the handler.
                     exception.printStackTrace();
                     trackInfoTask = null;
                     pendingTrack = null;
                     if (handler != null)
                     {
                        handler.post(new Audio540177_TrackInfoFallback(this, track));
                     }
                  }
               }
               else
               {
                  // Any other track is read from its URI by RemoteInfoTask, and the result goes to
                  // the same listener type used for assets.
                  RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Audio540177_TrackInfoListener(this, track));
                  trackInfoTask = remoteInfoTask;
                  remoteInfoTask.execute(track.uri);
               }
            }
         }
         else {
            // With no track pending, for example after a restore that lost it, the progress dialog
            // closes on the next loop and the user is told.
            if (handler != null)
            {
               handler.post(new Audio540177_TrackInfoErrorRunnable(this));
            }
         }
      }
   }

   // The steps of a track info result that the listener and fallback helpers take on the main thread.
   void clearInfoTask() { trackInfoTask = null; }
   void clearPendingInfoItem() { pendingTrack = null; }
   void resetTrackInfoScroll() { trackInfoScrollY = 0; }

   /**
    * Clears the fetch state at once on the calling thread, then posts the dialog work to the
    * handler, which was created with the activity, so that work runs there whatever thread calls
    * this.
    */
   void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
   {
      trackInfoTask = null;
      pendingTrack = null;
      if (handler != null)
      {
         handler.post(new Runnable()
                      {
                         @Override
                         public final void run()
                         {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // StreamInfo.empty() is compared by identity as the marker for no
                            // details. Any other instance fills the title and the stream text.
                            if (streamInfo != null && streamInfo != StreamInfo.empty())
                            {
                               final String lineSeparator =
                                  System.getProperty("line.separator");
                               // With a song title, the dialog title gets two line breaks; for
                               // example, "Radio" and "Tune" give "Radio", a blank line, then
                               // "Tune".
                               if (streamInfo.getSongTitle().length() > 0)
                               {
                                  trackInfoTitle = item.title + lineSeparator +
                                                   lineSeparator + streamInfo.getSongTitle();
                               }
                               else
                               {
                                  trackInfoTitle = item.title;
                               }
                               // Five lines: online or offline depending on whether status is
                               // non-zero, then current and unique listeners, peak listeners,
                               // maximum listeners, and bitrate.
                               String streamInfoText =
                                  getString(streamInfo.status != 0 ?
                                               R.string.metadata_status_online :
                                               R.string.metadata_status_offline) +
                                  lineSeparator +
                               getString(R.string.metadata_current_listeners,
                                         streamInfo.currentListeners, streamInfo.uniqueListeners) +
                               lineSeparator +
                               getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                                  lineSeparator +
                               getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                                  lineSeparator +
                               getString(R.string.metadata_bitrate, streamInfo.bitrate);
                               trackInfoShoutcast = streamInfoText;
                            }
                            else
                            {
                               trackInfoTitle = item.title;
                               trackInfoShoutcast = "";
                            }
                            // These results carry no artist, album or year, so those sections are
                            // hidden. The description comes from the item.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            // Set before showDialog so onPrepareDialog fills the dialog.
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isDifferentFromLastBad(item.uri);
                         }
                      });
      }
   }

   /**
    * False for a null URI, so a stream with no URI is never fetched either.
    */
   private boolean isDifferentFromLastBad(String uri)
   {
      return uri != null && !uri.equals(lastBadHtml);
   }

   // Hands the freshly loaded playlist to the service, keeping the track that is currently playing selected.
   private void syncServicePlaylist(Playlist playlist)
   {
      if (audioService != null && playlist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.prepare();
            // When the service holds a list object other than the new one, it only takes the new
            // list if that is the same playlist. A different playlist keeps playing untouched, and
            // the early return skips setPlaylist.
            if (servicePlaylist != playlist)
            {
               if (!servicePlaylist.isSameAs(playlist))
               {
                  return;
               }
               // Keeps the playing track selected in the new list; for example, if the service's
               // current item is found at index 2 of the new list, index 2 becomes current. The
               // item is looked up by equality, then by URI. An index that is not valid in the new
               // list leaves the current index unchanged.
               int currentIndex = servicePlaylist.getCurrentIndex();
               if (currentIndex == -1 ||
                   !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
               {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null)
                  {
                     currentIndex = playlist.indexOf(item);
                     if (currentIndex == -1)
                     {
                        currentIndex = playlist.indexOfUri(item.uri);
                     }
                  }
                  else
                  {
                     currentIndex = -1;
                  }
               }
               if (playlist.isValidIndex(currentIndex))
               {
                  playlist.setCurrentIndex(currentIndex);
               }
            }
            // The new list records the service's state, even when it is the same object the
            // service already holds.
            playlist.playerState = audioService.getState();
         }
         // Reached when the service holds no list, the same object, or the same playlist; a
         // different playlist has already returned above.
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Asks the manager to load the saved file. The answer is a PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED broadcast, and the latter starts an expansion.
    */
   private void startPlaylistLoad(long maxAgeMillis)
   {
      final Intent loadIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540177.PlaylistManager.action.LOAD", null,
                                           this, Audio540177_PlaylistManager.class);
      loadIntent.putExtra(
         "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
         "Audio540177_playlist.json");
      loadIntent.putExtra(
         "com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadIntent);
   }

   /**
    * statusText is stored even when the view is missing, and is saved with the instance state so
    * the title survives recreation.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(title);
      }
   }

   /**
    * Request codes 1 to 3 are the sound types used by setSound. An empty grantResults, as after an
    * interrupted request, counts as a denial. The stored request is cleared whatever the outcome.
    */
   @Override
   public void onRequestPermissionsResult(
         int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode)
      {
         case 1:
         {
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2:
         {
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3:
         {
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      pendingType = -1;
      pendingPosition = -1;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            // With the grant in place, setSound continues the stored request and may now ask for
            // the storage permission. Without the grant, the request is dropped.
            if (pendingType != -1 && pendingPosition != -1)
            {
               setSound(pendingType, pendingPosition);
            }
         }
         else
         {
            pendingType = -1;
            pendingPosition = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Reconciles each cached entry of the current playlist with the files on disk and, when the
    * service is present, with what is playing. It reports whether anything changed so
    * onPostExecute can redraw the rows. It works on the activity held in its field and stops
    * between items once cancelled.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio540177 activity;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         boolean changed = false;
         Playlist playlist = activity.currentPlaylist;
         if (playlist != null && activity.audioCacheService != null)
         {
            boolean mobileAllowed = NetworkState.canUseCache();
            boolean wifiAllowed = NetworkState.canDownload();
            // With a service, the item it currently plays from this list, or the empty item when
            // it plays another list, decides the playing states below.
            if (activity.audioService != null)
            {
               boolean playing = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
               AudioItem currentItem = playing ?
                  activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.currentPlaylist.size();
               for (int i = 0; i < count && !isCancelled(); ++i)
               {
                  AudioItem item = activity.currentPlaylist.getItem(i);
                  if (item != null)
                  {
                     String from = item.uri;
                     boolean audioCurrent = item.matches(currentItem);
                     if (activity.audioCacheService.hasItem(from))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(from);
                        if (cacheItem.complete)
                        {
                           // A complete entry becomes incomplete when its file is missing or
                           // canUseCache is false.
                           if (!(mobileAllowed && activity.cachedFileExists(cacheItem.fileName)))
                           {
                              activity.audioCacheService.setItemComplete(from, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           // A downloaded entry not yet marked complete is marked complete when
                           // its file exists, or reset to NONE otherwise.
                           if (mobileAllowed && activity.cachedFileExists(cacheItem.fileName))
                           {
                              activity.audioCacheService.setItemComplete(from, true);
                           }
                           else
                           {
                              activity.audioCacheService.setItemState(from, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // A queued remote, non-live item starts downloading when canDownload
                        // allows it.
                        if (wifiAllowed && state == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isRemote() && !item.type.isLiveStream())
                           {
                              activity.audioCacheService.downloadFile(item.uri);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                 (!playing || !audioCurrent))
                        {
                           // An entry left in a playing or streaming state that is not the
                           // service's current item of this list is set to STOPPED.
                           activity.audioCacheService.setItemState(from, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The current item's entry follows the service: streaming or playing while it
                     // plays, paused while it is paused, and unchanged in any other state.
                     if (playing && audioCurrent)
                     {
                        CacheItem.CacheState newState;
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              newState = CacheItem.CacheState.STREAMING;
                           }
                           else
                           {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else
                        {
                           if (!activity.audioService.isPaused())
                           {
                              continue;
                           }
                           newState = CacheItem.CacheState.PAUSED;
                        }
                        activity.audioCacheService.setItemState(from, newState);
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               // Without a service, only the file checks run. Entries whose state needs no change
               // skip the changed flag.
               int count = activity.currentPlaylist.size();
               for (int i = 0; i < count && !isCancelled(); ++i)
               {
                  AudioItem item = activity.currentPlaylist.getItem(i);
                  if (item != null)
                  {
                     String from = item.uri;
                     if (activity.audioCacheService.hasItem(from))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(from);
                        if (cacheItem.complete)
                        {
                           if (mobileAllowed && activity.cachedFileExists(cacheItem.fileName))
                           {
                              continue;
                           }
                           activity.audioCacheService.setItemComplete(from, false);
                        }
                        else
                        {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           {
                              continue;
                           }
                           if (mobileAllowed && activity.cachedFileExists(cacheItem.fileName))
                           {
                              activity.audioCacheService.setItemComplete(from, true);
                           }
                           else
                           {
                              activity.audioCacheService.setItemState(from, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         return changed;
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean changed = (Boolean)result;
         // A cancelled task or an unchanged cache leaves the list as it is.
         if (!isCancelled() && changed && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled()
      {
      }
   }

   /**
    * Applies the manager's results. A loaded or expanded list becomes currentPlaylist and is shown
    * and handed to the service, a missing file starts an expansion, and an expansion error stops
    * the refresh indicator.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();
         if ("com.velvino.lguklaprojectoffln.Audio540177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before currentPlaylist is replaced, so it tells whether the service held
            // nothing or the previous list. Only in that case does the service take the new list
            // below.
            boolean isSamePlaylist = audioService != null &&
               (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
            // The modes read here, before the swap, override the ones stored in the loaded list.
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            Playlist playlist = Audio540177_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
            {
               currentPlaylist = playlist;
               currentPlaylist.repeatMode = repeatMode;
               currentPlaylist.shuffleMode = shuffleMode;
               syncServicePlaylist(currentPlaylist);
               refreshList();
               updateShuffleIcon(currentShuffleMode());
               updateRepeatIcon(currentRepeatMode());
               // Writes the list back with the modes just applied.
               savePlaylistFile();
               if (isSamePlaylist)
               {
                  audioService.setPlaylist(currentPlaylist);
                  audioService.startIndex = 0;
               }
               // Redraws the controls for the new list. A paused service starts the time blinking,
               // as it does after binding.
               updateSeekBar();
               if (audioService != null)
               {
                  if (isPlayingCurrentPlaylist())
                  {
                     if (audioService.getState() == AudioService.PlaybackState.Paused)
                     {
                        if (blinkTimer != null)
                        {
                           blinkTimer.start();
                        }
                     }
                  }
               }
            }
            return;
         }
         // With no usable file, the list is rebuilt from the resources.
         if ("com.velvino.lguklaprojectoffln.Audio540177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            startPlaylistExpand();
         }
         else if ("com.velvino.lguklaprojectoffln.Audio540177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean isSamePlaylist = audioService != null &&
               (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            final Playlist playlist = Audio540177_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
            {
               currentPlaylist = playlist;
               currentPlaylist.repeatMode = repeatMode;
               currentPlaylist.shuffleMode = shuffleMode;
               syncServicePlaylist(currentPlaylist);
               refreshList();
               updateShuffleIcon(currentShuffleMode());
               updateRepeatIcon(currentRepeatMode());
               // Unlike a load, the expansion is not saved here, because startPlaylistExpand asked
               // the manager to save after expanding.
               if (isSamePlaylist)
               {
                  audioService.setPlaylist(currentPlaylist);
                  audioService.startIndex = 0;
               }
            }
            stopRefreshProgress();
         }
         else if ("com.velvino.lguklaprojectoffln.Audio540177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.velvino.lguklaprojectoffln.Audio540177.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusText = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
            if (statusText != null)
            {
               // The status extra is a PlaylistStatus name. Only ERROR_EXPANDING has an effect,
               // ending the indicator.
               PlaylistStatus status = PlaylistStatus.valueOf(statusText);
               switch (status)
               {
                  case ERROR_EXPANDING:
                  {
                     stopRefreshProgress();
                     break;
                  }
                  default:
                  {
                     break;
                  }
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();
         if ("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Mirrors the service's broadcasts onto the controls. Every broadcast is dropped while the
    * service is not on this playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();
         if (!isPlayingCurrentPlaylist())
         {
            return;
         }
         if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action))
         {
            String state = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
            intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
            switch (newState)
            {
               // Preparing shows the new title and the pause button at once, and resets the bar
               // and time before the track has a position.
               case Preparing:
               {
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPause(true);
                  stopBlinking();
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               }
               case Stopped:
               {
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  updatePlayPause(false);
                  stopBlinking();
                  // A stopped track clears the title to an empty string, unless the title is
                  // no_track, which stays.
                  if (statusText != null &&
                      !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               }
               // updateSeekBar reads the new duration and position and restarts the one-second
               // polling.
               case Playing:
               {
                  updateSeekBar();
                  updatePlayPause(true);
                  stopBlinking();
                  break;
               }
               // A pause shows the play button and starts the blinking time. A later Playing,
               // Preparing or Stopped broadcast ends the blinking.
               case Paused:
               {
                  updatePlayPause(false);
                  if (blinkTimer != null)
                  {
                     blinkTimer.start();
                  }
                  break;
               }
               default:
               {
                  break;
               }
            }
            // Rows are redrawn after every state change so the list shows the new state of the
            // current track.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action))
         {
            // Applies only once updateSeekBar has found the bar.
            if (seekBar != null)
            {
               int seekPosition = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTime(TimeFormatter.format(seekPosition));
            }
         }
         else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // An empty text becomes the no_track string. A non-empty text that arrives while the
            // service is stopped and a track title is shown becomes "" instead, matching the
            // Stopped handling.
            String playingText =
               intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
            if (playingText == null || playingText.length() == 0)
            {
               playingText = getString(R.string.no_track);
            }
            else
            {
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
               {
                  if (statusText != null &&
                     !statusText.equals(getString(R.string.no_track)))
                  {
                     playingText = "";
                  }
               }
            }
            setTrackTitle(playingText);
         }
         else if ("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action))
         {
            // A message from the service replaces the title.
            String message = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
            if (message != null)
            {
               setTrackTitle(message);
            }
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
}
