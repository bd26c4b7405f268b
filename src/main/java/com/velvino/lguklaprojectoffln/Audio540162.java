/*
 * Shows one audio playlist as a list with transport controls, driving playback through
 * AudioService, downloads through AudioCacheService and sound settings through SetRingtoneService.
 * Plain track arrays become a playlist at once; expandable ones are loaded or expanded by
 * Audio540162_PlaylistManager, which answers by local broadcast and hands over its result through
 * a static current playlist. onStart binds both services and registers three local receivers,
 * onStop releases them, and playlist syncing and autoplay wait for onServiceConnected. Shuffle and
 * repeat are kept in shared preferences and pushed to both the local and the service playlist.
 * Track details are fetched behind a progress dialog and shown in a second dialog.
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
import android.content.res.Resources;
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

public class Audio540162 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean initialized = true;
  /**
   * Starts as 0xffffffff, which onCreate treats as unset and replaces with
   * AppDefaults.getAppNameId; the result is later passed to AppDefaults.getAppName to build the
   * fallback share text.
   */
  int defaultColor = 0xffffffff;
  /**
   * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. It is
   * consumed and reset to -1 by whichever of onServiceConnected or refreshAdapter first sees both
   * a playlist and a connected service.
   */
  private int autoPlayTrack = -1;
  /**
   * When true and autoPlayTrack is -1, the first track is played once playlist and service are
   * both ready; onCreate sets it to false.
   */
  private boolean autoPlayPending;
  /**
   * True when the track arrays have to be expanded by the playlist manager; it decides whether the
   * playlist is loaded, saved and refreshed through that service. It is kept across rotation in
   * the bundle.
   */
  private boolean playlistExpandable;
  /**
   * serviceBound is set by onServiceConnected, while bindPending marks a bindService call still
   * waiting for that callback. onStart checks both so it does not bind twice, and onStop unbinds
   * in either state.
   */
  private boolean serviceBound = false, bindPending = false;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * accentColor and iconColor are overwritten by applyThemeColors from onCreate onward;
   * toolbarColor is set only when onToolbarSwatchReady gets a color other than -1.
   */
  private int toolbarColor, accentColor = -536870913, iconColor = -536870913;
  /**
   * True while the track info dialog (id 2) should be showing. Its OK button and cancel clear it,
   * and it is saved in the bundle so the dialog contents can be refilled after rotation.
   */
  boolean showingTrackInfo;
  /**
   * Texts for the track info dialog; onPrepareDialog hides each section whose string is null or
   * empty.
   */
  String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * Uri compared by hasNewHtml: a live stream whose uri equals it gets empty stream info instead
   * of a new StreamInfoTask. Saved and restored with the bundle under LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * View inflated for dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
   * read its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the dialog's scroll view. onPrepareDialog restores it with a posted
   * scrollTo, and showTrackInfo resets it to 0 for each new result.
   */
  int trackInfoScrollY;
  /**
   * Item whose details are being fetched; non-null means a fetch was requested. It is saved to the
   * bundle, and onCreate then passes a max playlist age of 0 instead of 24 hours.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running info task, kept so cancelling the progress dialog or onDestroy can stop it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Last text passed to setTitle. It is saved in the bundle, and compared with the no_track string
   * to decide whether a new title may replace it.
   */
  private String statusText;
  /**
   * needRefreshAction keeps the refresh item in the options menu; progressWhenReady records a
   * startRefreshProgress call made before that item existed, and onCreateOptionsMenu replays it.
   */
  private boolean needRefreshAction, progressWhenReady;
  private boolean retainingInstance;
  /**
   * While a permission step is open, permissionRequestCode holds the context menu group (1
   * ringtone, 2 notification, 3 alarm) and pendingRingtoneType holds the track position; both
   * return to -1 when the step ends.
   */
  private int permissionRequestCode = -1;
  private int pendingRingtoneType = -1;
  /**
   * The list this screen shows. onServiceConnected and PlaylistManagerReceiver can replace it with
   * the service's or manager's instance, after which both sides share one object.
   */
  private Playlist playlist;
  private CacheRequest cacheRequest;
  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast so that a new message replaces the one on screen.
   */
  private Toast toast = null;
  /**
   * Shared by all instances of this activity; isParentReachable asks it with the material key.
   */
  private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();
  /**
   * These flags decide which entries onCreateItemContextMenu adds and which groups
   * onContextItemSelected acts on.
   */
  private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * When true, the share item is forced into the toolbar with an icon; when false, it is removed
   * from the menu.
   */
  private boolean shareAsAction = true;
  /**
   * Blink phase flipped by blinkController's runnable: the current time view is made visible when
   * true and invisible when false.
   */
  private boolean titleBlinkVisible = false;
  /**
   * Created with the activity on the main thread, so the track info results and fallbacks posted
   * to it run on that thread.
   */
  private final Handler handler = new Handler();
  /**
   * Intent extra naming the track to play on launch.
   */
  private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
  private int displayRotation = -1;

  private AudioService audioService;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SeekBar progressBar;
  private TextView currentTimeView, titleView;
  private TextView totalTimeView;
  private ImageButton playButton, pauseButton;
  /**
   * Each receiver field doubles as a registered flag: onStart creates and registers it when null,
   * and onStop unregisters it and sets it back to null.
   */
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Only cancelled here, in onStop; CacheSyncTask below shows what such a task does.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Refresh item from the options menu, or null when the menu dropped it; startRefreshProgress and
   * stopRefreshProgress expand and collapse its action view.
   */
  private MenuItem refreshMenuItem;

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);

  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio540162_activity_title);
  }

  @Override
  protected boolean isParentReachable()
  {
    return navigationChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    Resources res = getResources();

    return res.getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  /**
   * Wires up the views, restores saved state, then either builds the playlist at once or leaves it
   * to the playlist manager. Playback, autoplay and seek bar sync wait until the player service
   * connects from onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    Intent intent;

    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio540162_activity_title);

    // The controls row comes from a ViewStub. NO_ID leaves the inflated root with the id declared
    // in its own layout, and a failed inflate hides the stub.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(ViewStub.NO_ID);
      View controlsView = controlsStub.inflate();
      if (controlsView == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    // Play and pause are kept in fields because updatePlayPauseButtons switches their visibility
    // later; the other buttons only need this activity as click listener.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      indicatorRepeat.setOnClickListener(this);
    }

    // The recycler view is required, as there is no null check. setHasFixedSize tells RecyclerView
    // that changes to the adapter's content do not change the view's own size.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Set the default audio stream type for this activity to be music
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Only replaced while it still holds the initial value.
    if (defaultColor == 0xffffffff)
    {
      defaultColor = AppDefaults.getAppNameId(this);
    }

    // Set when the bundle carries a pending track info item; it makes the playlist load below use
    // a max age of 0.
    boolean showTrackInfoWhenReady = false;
    // Restores what onSaveInstanceState wrote. Putting statusText back here restores the title
    // before the service has reconnected.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        showTrackInfoWhenReady = true;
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
        setTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // The AutoPlayTrack extra is read only on a fresh start, so a rotation does not restart the
    // track.
    intent = getIntent();
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // Whether anything is autoplayed is decided once the service is connected.
    autoPlayPending = false;

    // If the playlist isn't being loaded by a service...
    if (!Audio540162_PlaylistManager.isLoading(this))
    {
      // Expandable arrays go through the playlist manager; plain arrays are built into a playlist
      // here directly.
      playlistExpandable = Playlist.isExpandable(
        this,
        R.array.Audio540162_track_types,
        R.array.Audio540162_track_files);

      // If we can already see that the playlist is expandable...
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // Example: with no track info showing or pending the manager gets 86400000 ms, otherwise
        // it gets 0.
        long maxPlaylistAgeMillis = (showingTrackInfo || showTrackInfoWhenReady)
                                      ? 0L
                                      : 86400000L; // 24 hours
        refreshPlaylist(maxPlaylistAgeMillis);
      }
      else // the playlist is not expandable...
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // expandPlaylist builds its playlist with this same id.
        builder.id = "Audio540162/playlist_4";
        builder = builder.fromResources(
          this,
          R.array.Audio540162_track_files,
          R.array.Audio540162_track_titles,
          R.array.Audio540162_track_descriptions,
          R.array.Audio540162_track_types);

        // Shuffle and repeat come from preferences first (see getShuffleMode), so the new playlist
        // starts in the user's last modes.
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        // Creates the adapter for this playlist and scrolls back to the saved row.
        refreshAdapter();
      }
    }
    else // Audio540162_PlaylistManager is loading...
    {
      // If we're not restoring from a bundle, find out whether or not
      // the playlist is from an expandable array.
      if (savedInstanceState == null)
      {
        // While the manager is loading, the playlist arrives later through
        // PlaylistManagerReceiver. Only the expandable flag is worked out now, and after a
        // rotation it comes from the bundle instead.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Audio540162_track_types,
          R.array.Audio540162_track_files);
      }

      // Show the progress indicator on the action bar while expanding.
      if (Audio540162_PlaylistManager.isExpanding(this))
      {
        // Before the menu exists this only sets progressWhenReady, and onCreateOptionsMenu starts
        // the progress view later.
        startRefreshProgress();
      }
    }

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // The display rotation is recorded once for each creation of the activity.
    WindowManager wm = (WindowManager)getSystemService("window");
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyThemeColors take the accent from the toolbar theme; onToolbarSwatchReady calls
    // it again later with its text color.
    applyThemeColors(-1);
  }

  @Override
  protected void onUserLeaveHint()
  {

  }

  /**
   * Each time the screen leaves the foreground, the first fully visible row and the playlist's
   * index and player state are written to this activity's preferences.
   */
  @Override
  public void onPause()
  {
    super.onPause();

    saveScrollPosition();
    retainingInstance = false;
  }

  /**
   * Dispatches the control buttons. Play, pause and stop do nothing until audioService is set;
   * prev and next fall back to moving the local playlist when the service is not playing it.
   */
  @Override
  public void onClick(View view)
  {
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;

    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // The service is given this playlist before playing, so this button switches it to this
          // screen's list and plays the playlist's current index, or 0 when there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          Intent startIntent = new Intent(
            audioService.getPlayAction(),
            null,
            this,
            audioService.getClass());

          startIntent.putExtra(
            "com.velvino.lguklaprojectoffln.extra.TRACK_INDEX",
            (playlist != null) ? playlist.getCurrentIndex() : 0);

          startIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);

          startService(startIntent);

          getEventKey();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent pauseIntent = new Intent(
            audioService.getPauseAction(),
            null,
            this,
            audioService.getClass());

          startService(pauseIntent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent stopIntent = new Intent(
            audioService.getStopAction(),
            null,
            this,
            audioService.getClass());

          startService(stopIntent);
        }
      }
      else if (id == R.id.prev)
      {
        // When the service plays this playlist the skip happens there. Otherwise only the local
        // current index moves, and the whole list is redrawn so rows reflect it.
        if (isPlayingCurrentPlaylist())
        {
          Intent prevIntent = new Intent(
            audioService.getPreviousAction(),
            null,
            this,
            audioService.getClass());

          startService(prevIntent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(
              this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG)
            .show();
          }
        }
      }
      else if (id == R.id.next)
      {
        // If the service is playing this playlist, do the advance there...
        if (isPlayingCurrentPlaylist())
        {
          Intent nextIntent = new Intent(
            audioService.getNextAction(),
            null,
            this,
            audioService.getClass());

          startService(nextIntent);
        }
        else
        {
          // ...otherwise do the advance here.
          if (playlist != null)
          {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(
              this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG)
            .show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Toggles between the two shuffle modes, with a toast naming the new state.
        shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(
            Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(
            Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; setRepeatMode also passes the mode to
        // the service and preferences.
        repeatMode = getRepeatMode();
        switch (repeatMode)
        {
          case OFF:
            setRepeatMode(
              Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(
              Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(
              Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * Stores what onCreate needs to rebuild the track info dialog and refresh state after rotation.
   * The dialog's scroll offset is read live only while it is showing; otherwise the key is absent
   * and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    int scrollViewId;

    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      scrollViewId = R.id.scrollview;

      View scrollView = trackInfoView.findViewById(scrollViewId);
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
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Managed dialogs: id 2 shows the track info view and id 3 is an indeterminate progress dialog
   * shown while info is fetched. onPrepareDialog fills or starts them each time they are shown.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    LayoutInflater inflater;
    android.support.v7.app.AlertDialog.Builder builder;
    ProgressDialog progressDialog;

    switch (id)
    {
      case 2:
        inflater = LayoutInflater.from(this);
        int trackInfoRes = R.layout.audio_track_info;
        // Inflated without a parent and kept in a field so onPrepareDialog and onSaveInstanceState
        // can reach its child views.
        trackInfoView = inflater.inflate(trackInfoRes, null);

        builder = new android.support.v7.app.AlertDialog.Builder(this)
          .setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Clearing the flag stops onPrepareDialog from refilling the view and
              // onSaveInstanceState from recording its scroll once the dialog is closed.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          });

        dialog = builder.create();
        break;

      case 3:
        progressDialog = new ProgressDialog(this);
        dialog = progressDialog;

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog drops the fetch. removeDialog discards the managed
            // dialog, so the next showDialog(3) builds it again and onPrepareDialog starts a new
            // task.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3); // TRACK_INFO_PROGRESS_DIALOG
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
   * Runs on every showDialog: for id 2 it copies the trackInfo strings into the view, and for id 3
   * it starts the background fetch for pendingTrackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    int titleTextViewId, headingTextViewId, lineViewId, textViewId;
    TextView titleTextView, textView;
    View headingView, layout;

    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case 2:  // TRACK_INFO_DIALOG
        // The artist, album, year, stream and description sections below follow one rule: heading,
        // divider line and text are shown together when the string is non-empty, and hidden
        // together otherwise.
        if (showingTrackInfo && trackInfoView != null)
        {
          titleTextViewId = R.id.title_text;
          titleTextView = (TextView)trackInfoView.findViewById(titleTextViewId);
          if (titleTextView != null) {
            // A null or empty title shows the track_has_no_title string instead.
            titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
          }

          headingTextViewId = R.id.artist_heading;
          lineViewId = R.id.artist_line;
          textViewId = R.id.artist_text;

          headingView     = trackInfoView.findViewById(headingTextViewId);
          layout          = trackInfoView.findViewById(lineViewId);
          textView        = (TextView)trackInfoView.findViewById(textViewId);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (layout != null) {
              layout.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (layout != null) {
              layout.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingTextViewId = R.id.album_heading;
          lineViewId = R.id.album_line;
          textViewId = R.id.album_text;

          headingView     = trackInfoView.findViewById(headingTextViewId);
          layout          = trackInfoView.findViewById(lineViewId);
          textView        = (TextView)trackInfoView.findViewById(textViewId);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (layout != null) {
              layout.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (layout != null) {
              layout.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingTextViewId = R.id.year_heading;
          lineViewId = R.id.year_line;
          textViewId = R.id.year_text;

          headingView     = trackInfoView.findViewById(headingTextViewId);
          layout          = trackInfoView.findViewById(lineViewId);
          textView        = (TextView)trackInfoView.findViewById(textViewId);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (layout != null) {
              layout.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (layout != null) {
              layout.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingTextViewId = R.id.shoutcast_heading;
          lineViewId = R.id.shoutcast_line;
          textViewId = R.id.shoutcast_text;

          headingView     = trackInfoView.findViewById(headingTextViewId);
          layout          = trackInfoView.findViewById(lineViewId);
          textView        = (TextView)trackInfoView.findViewById(textViewId);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (layout != null) {
              layout.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (layout != null) {
              layout.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingTextViewId = R.id.description_heading;
          lineViewId = R.id.description_line;
          textViewId = R.id.description_text;

          headingView     = trackInfoView.findViewById(headingTextViewId);
          layout          = trackInfoView.findViewById(lineViewId);
          textView        = (TextView)trackInfoView.findViewById(textViewId);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (layout != null) {
              layout.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              // The scroll is posted so it runs after the new text has been laid out; an immediate
              // scrollTo would be limited by the old content height.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                scrollView.post(
                  new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
              }
            }
          }
          else
          {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (layout != null) {
              layout.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;

      case 3:  // TRACK_INFO_PROGRESS_DIALOG
        // Start the task that fetches the track info. If there is
        // no item, let the Handler close the progress dialog.
        final AudioItem item = pendingTrackInfoItem;
        if (item != null)
        {
          // Live streams use StreamInfoTask unless their uri equals lastBadHtml; then the dialog
          // opens at once with StreamInfo.empty().
          if (item.type.isLiveStream())
          {
            if (hasNewHtml(item.uri)) {
              pendingTrackInfoItem = item;
              Audio540162_StreamInfoListener callback = new Audio540162_StreamInfoListener(this, item);
              StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(new String[]{item.uri});
            }
            else {
              showTrackInfo(item, StreamInfo.empty());
            }
          }
          else // not a stream
          {
            pendingTrackInfoItem = item;
            Audio540162_TrackInfoListener callback = new Audio540162_TrackInfoListener(this, item);
            // Asset tracks are read through an AssetFileDescriptor; any other non-stream item is
            // fetched by uri with RemoteInfoTask.
            if (item.isAsset())
            {
              AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
              trackInfoTask = assetInfoTask;

              try {
                // Get the track URL...
                String uri = item.uri;
                // ...and put the playlist folder in front of it if there is one.
                String baseUri = (playlist != null) ? playlist.folder : null;
                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                // folder leaves "a.mp3".
                String path = (baseUri != null && !"".equals(baseUri))
                                ? baseUri + "/" + uri
                                : uri;

                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              } catch (IOException ioe) {
                // The asset could not be opened, so the task never runs: the task and pending item
                // are cleared and Audio540162_TrackInfoFallback is posted for this item.
                ioe.printStackTrace();
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (handler != null) {
                  handler.post(
                    new Audio540162_TrackInfoFallback(this, item));
                }
              }
            }
            else // not an asset file...
            {
              RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
              trackInfoTask = remoteInfoTask;
              remoteInfoTask.execute(new String[]{item.uri});
            }
          }
        }
        else
        {
          // No pending item: Audio540162_TrackInfoErrorRunnable is posted to the handler instead
          // of starting a task.
          if (handler != null)
          {
            handler.post(
              new Audio540162_TrackInfoErrorRunnable(this));
          }
        }
        break;
    }
  }

  /**
   * Builds the toolbar menu. refreshMenuItem is captured here because the progress helpers need
   * it, and a progress request made before the menu existed is replayed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With shareAsAction the share item always shows in the toolbar with the share icon; otherwise
    // it is removed from the menu.
    if (shareAsAction)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Each time the menu opens, the submenu entries matching the current shuffle and repeat modes
   * are checked, since the control buttons can change those modes in between.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    int id, groupId;

    MenuItem shuffleParentMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleParentMenuItem != null)
    {
      SubMenu shuffleMenu = shuffleParentMenuItem.getSubMenu();
      if (shuffleMenu != null)
      {
        id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
               ? R.id.shuffle_mode_off
               : R.id.shuffle_mode_on;

        MenuItem shuffleMenuItem = shuffleMenu.findItem(id);
        if (shuffleMenuItem != null) {
          shuffleMenuItem.setChecked(true);
        }
      }
    }

    // Get the repeat mode menu
    //
    MenuItem repeatParentMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatParentMenuItem != null)
    {
      SubMenu repeatMenu = repeatParentMenuItem.getSubMenu();
      if (repeatMenu != null)
      {
       // Starts on the off entry and is replaced by the entry matching the mode.
       groupId = R.id.repeat_mode_off;

       Playlist.RepeatMode repeatMode = getRepeatMode();
       switch (repeatMode)
       {
          case OFF:
            groupId = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            groupId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            groupId = R.id.repeat_mode_all;
            break;
        }

        MenuItem repeatMenuItem = repeatMenu.findItem(groupId);
        if (repeatMenuItem != null) {
          repeatMenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles toolbar items; anything not marked as handled is also passed to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Intent startIntent, shareIntent;
    String nowPlaying;
    AudioItem audioItem;

    boolean wasHandled = false;

    switch (item.getItemId())
    {
      // The scroll row is saved first, because the expanded playlist later replaces the adapter's
      // data and refreshAdapter restores that row.
      case R.id.refresh:
        saveScrollPosition();
        expandPlaylist();
        getEventKey();
        getActivityTitleForAnalytics();
        wasHandled = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(
          this,
          R.string.no_current_track,
          Toast.LENGTH_LONG)
        .show();
        wasHandled = true;
        break;

      case R.id.stop:
        if (audioService != null)
        {
          startIntent = new Intent(
            audioService.getStopAction(),
            null,
            this,
            audioService.getClass());

          startService(startIntent);
        }
        wasHandled = true;
        break;

      case R.id.share:
        // Share text is chosen in order: the service's now-playing text (plus the uri for remote
        // items) when it has a track, else the local playlist's current item, else listening_to
        // with the app name.
        nowPlaying = "";
        if (audioService != null && audioService.hasTrack())
        {
          String title = audioService.getNowPlayingText();
          // The no_track string means nothing is playing, so it is not shared.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, title);
          }

          audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote())
          {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          audioItem = playlist.getCurrentItem();
          nowPlaying = buildNowPlayingText(audioItem);
        }
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, AppDefaults.getAppName(this, defaultColor));
        }
        shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
        startActivity(shareIntent);
        wasHandled = true;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          wasHandled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          wasHandled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          wasHandled = true;
        }
        break;
    }

    return wasHandled || super.onOptionsItemSelected(item);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Binds and registers everything that onStop releases, then brings the seek bar in line with the
   * service.
   */
  @Override
  public void onStart()
  {
    Intent intent;
    IntentFilter filter;

    super.onStart();
    // The cache service keeps the download state of the tracks; it gets this screen's cache files.
    if (!cacheBound)
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);


    // Get the engine type...
    playerType = PodcastPreferences.getPlayerType(this);

    // The bind intent carries the START action and a PLAYER_TYPE of 0. bindPending stops a second
    // bind until onServiceConnected arrives.
    if (!serviceBound && !bindPending)
    {
      bindPending = true;
      intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // These receivers are registered with LocalBroadcastManager, so only broadcasts sent through
    // it in this process reach them.
    if (audioServiceReceiver == null)
    {
      filter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
      filter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
      filter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
      filter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
      filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null)
    {
      filter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
      filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      filter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540162.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.velvino.lguklaprojectoffln.Audio540162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.velvino.lguklaprojectoffln.Audio540162.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.velvino.lguklaprojectoffln.Audio540162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.velvino.lguklaprojectoffln.Audio540162.PlaylistManager.broadcast.ERROR");
      filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Until audioService is set this shows the stopped state; onServiceConnected calls it again.
    updateSeekBar();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * When the screen comes back, an expandable playlist is brought up to date: a manager status of
   * EXPANDED starts a new expansion, and SAVED reloads the saved file with a 24 hour max age.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio540162_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxPlaylistAgeMlisecs = 86400000L; // 24 hours
        refreshPlaylist(maxPlaylistAgeMlisecs);
      }
    }
  }

  /**
   * Releases what onStart set up, hands an expandable playlist to the manager for saving, and
   * stops the refresh progress and blinking.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // The playlist is saved through the manager unless a save is already running there.
    if (playlistExpandable)
    {
      // No need to save while the playlist manager is already saving.
      if (!Audio540162_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // A bind still pending counts as well, because bindService was called and the connection must
    // be undone either way.
    if (serviceBound || bindPending)
    {
      unbindService(playerConnection);
      serviceBound = false;
      bindPending = false;
    }

    // Unregister the broadcast receiver if necessary -- it should
    // have been set to null if it is unregistered, so the receiver
    // can also be used as a flag.
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    // Unregister the broadcast receiver if necessary -- it should
    // have been set to null if it is unregistered, so the receiver
    // can also be used as a flag.
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    // Unregister the broadcast receiver if necessary -- it should
    // have been set to null if it is unregistered, so the receiver
    // can also be used as a flag.
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cleared so that setTitle and updateSeekBar look the views up again after the screen returns.
    titleView = null;
    progressBar = null;

    stopRefreshProgress();
    stopBlinking();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Cancels any info fetch so its result is not delivered to a finished activity, then drops the
   * service reference.
   */
  @Override
  public void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * The item id carries the track position and the group id the action; a position of -1 and
   * unknown groups go to the superclass. Groups 1 to 4 and 6 are added by onCreateItemContextMenu,
   * and 11 to 19 are download, playback and cache actions keyed the same way.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int pos = item.getItemId();

    if (pos != -1)
    {
      int groupId = item.getGroupId();
      switch (groupId)
      {
        // Ringtone, notification and alarm first need WRITE_SETTINGS where the platform asks for
        // it, then the storage permission step; the group number travels through both steps.
        case 1:
          if (ringtoneMenuEnabled)
          {
            if (canWriteSettings()) {
              requestRingtonePermission(1, pos);
            }
            else {
              requestWriteSettingsPermission(1, pos);
            }
          }
          break;

        case 2:
          if (notificationMenuEnabled)
          {
            if (canWriteSettings()) {
              requestRingtonePermission(2, pos);
            }
            else {
              requestWriteSettingsPermission(2, pos);
            }
          }
          break;

        case 3:
          if (alarmMenuEnabled)
          {
            if (canWriteSettings()) {
              requestRingtonePermission(3, pos);
            }
            else {
              requestWriteSettingsPermission(3, pos);
            }
          }
          break;

        // Track info: storing the item and then showing dialog 3 lets onPrepareDialog start the
        // fetch.
        case 6:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null)
            {
              pendingTrackInfoItem = audioItem;
              showDialog(3); // TRACK_INFO_PROGRESS_DIALOG
            }
          }
          break;

        // Shares the chosen row's text, falling back to listening_to with the app name when the
        // row gives no text.
        case 4:
          Intent shareIntent = null;
          int messageId = -1;
          if (shareMenuEnabled)
          {
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(pos);
              if (audioItem != null)
              {
                String nowPlaying = buildNowPlayingText(audioItem);
                if (nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.listening_to, AppDefaults.getAppName(this, defaultColor));
                }
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
              }
              else {
                messageId = R.string.error_could_not_get_selected_item;
              }
            }
            else {
              messageId = R.string.error_no_playlist;
            }
            if (messageId != -1) {
              Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;

        // Download then play: a PendingIntent that starts AudioService with PLAY for this position
        // and playlist id is handed to the cache together with the autoplay flag. Live streams and
        // items that are not downloadable are skipped.
        case 11:
          Intent startIntent;
          PendingIntent playIntent;
          PendingIntent listIntent;
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
            {
              // Each PendingIntent takes its own code from RequestCodes.next(); the platform
              // shares PendingIntents whose intents and codes match, so separate codes keep them
              // apart.
              int requestCode = RequestCodes.next();
              Playlist pendingPlaylist = playlist;
              String title = audioItem.title;

              startIntent = new Intent(
                "com.velvino.lguklaprojectoffln.audio.action.PLAY",
                null,
                this,
                AudioService.class);

              startIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", pos);
              startIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);

              if (pendingPlaylist != null)
              {
                startIntent.putExtra(
                  "com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID",
                  pendingPlaylist.id);
              }

              String actionPrefix = Audio540162_PlaylistManager.getActionPrefix();

              startIntent.putExtra(
                "com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX",
                actionPrefix);

              if (title != null && !title.isEmpty())
              {
                startIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title);
              }

              // The play intent also carries a PendingIntent that sends the playlist manager a
              // load request for the saved playlist file.
              Intent loadIntent = Audio540162_PlaylistManager.createLoadIntent(
                this,
                "Audio540162_playlist.json");

              listIntent = PendingIntent.getService(
                this,
                RequestCodes.next(),
                loadIntent,
                0);

              startIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT", listIntent);

              playIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
              if (playIntent != null) {
                // With the cache service bound the request is a direct call; otherwise the same
                // request goes out as a DOWNLOAD intent, which also starts the cache service.
                if (audioCacheService != null) {
                  audioCacheService.requestDownload(audioItem.uri, false, true, playIntent);
                }
                else
                {
                  Intent downloadIntent = new Intent(
                    "com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);

                  downloadIntent.putExtra(
                    "com.velvino.lguklaprojectoffln.extra.FROM_URI",
                    audioItem.uri);

                  downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", playIntent);
                  startService(downloadIntent);
                }
                getEventKey();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(
                  this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG)
                .show();
              }
            }
          }
          break;

        // Plain download with autoplay off, under the same rules as above.
        case 12:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
            {
              if (audioCacheService != null) {
                audioCacheService.downloadFile(audioItem.uri);
              }
              else
              {
                Intent downloadIntent = new Intent(
                  "com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);

                downloadIntent.putExtra(
                  "com.velvino.lguklaprojectoffln.extra.FROM_URI",
                  audioItem.uri);

                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
          break;

        // Cancelling a download needs the bound cache service; otherwise nothing happens.
        case 13:
          if (playlist != null && audioCacheService != null)
          {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;

        // Both groups play the row and log it.
        case 14:
        case 15:
          playTrack(pos);
          getEventKey();
          getActivityTitleForAnalytics();
          break;

        // Pause and stop (16 and 17) act only when the row is the service's current track in this
        // same playlist, and turn auto resume off first.
        case 16:
          if (audioService != null && playlist != null)
          {
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
            {
              audioService.startIndex = 0;
              audioService.setAutoResume(false);
              Intent pauseIntent = new Intent(
                audioService.getPauseAction(),
                null,
                this,
                audioService.getClass());

              startService(pauseIntent);
            }
          }
          break;

        case 17:
          if (audioService != null && playlist != null)
          {
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
            {
              audioService.startIndex = 0;
              audioService.setAutoResume(false);
              Intent stopIntent = new Intent(
                audioService.getStopAction(),
                null,
                this,
                audioService.getClass());

              startService(stopIntent);
            }
          }
          break;

        // Rewind: the current track seeks to 0 and its cached progress is reset; for any other row
        // only the cached progress is reset. The list is redrawn if either happened.
        case 18:
          if (audioService != null && playlist != null)
          {
            boolean handled = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
            {
              audioService.startIndex = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);

              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getUri(pos), 0);
              }
              handled = true;
            }
            else if (audioCacheService != null)
            {
              audioCacheService.setItemProgress(playlist.getUri(pos), 0);
              handled = true;
            }

            if (handled)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        // Deletes the cached copy, directly when the cache service is bound, otherwise with a
        // DELETE intent.
        case 19:
          Intent deleteIntent;
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null)
            {
              if (audioCacheService != null) {
                audioCacheService.deleteCached(audioItem.uri);
              }
              else
              {
                deleteIntent = new Intent(
                  "com.velvino.lguklaprojectoffln.AudioCache.action.DELETE",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);

                deleteIntent.putExtra(
                  "com.velvino.lguklaprojectoffln.extra.FROM_URI",
                  audioItem.uri);

                startService(deleteIntent);
              }
            }
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }
    }
    else
    {
      return super.onContextItemSelected(item);
    }

    // Reached for every group handled above, so the selection is consumed.
    return true;
  }

  /**
   * Builds the long-press menu for a valid row, using the row position as every item's id so
   * onContextItemSelected knows the track. Track info is added only when the row has an item, and
   * ringtone also requires telephony.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int pos)
  {
    if (playlist != null && playlist.isValidIndex(pos))
    {
      AudioItem audioItem = playlist.getItem(pos);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, pos, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * -1 means no toolbar color: otherwise the controls row takes it as background. The text color
   * then becomes the accent for the controls.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int textColor)
  {
    LinearLayout controlsLayout;

    if (toolbarColor != -1)
    {
      this.toolbarColor = toolbarColor;
      controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(this.toolbarColor);
      }
    }

    applyThemeColors(textColor);
  }

  /**
   * Negative positions are ignored; any other tapped row starts playing.
   */
  @Override
  public void onItemClick(int position)
  {
    if (position < 0)
    {
      return;
    }

    playTrack(position);

    getEventKey();
    getActivityTitleForAnalytics();
  }

  /**
   * The request code is the context menu group given in requestRingtonePermission; a grant maps it
   * to a RingtoneManager type and sets the sound for the stored position. Denial or an empty
   * result array does nothing further, and the pending state is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    int ringtoneType;
    int itemId;

    boolean handled = true;

    switch (requestCode)
    {
      // If request is cancelled, the result arrays are empty.
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          ringtoneType = RingtoneManager.TYPE_RINGTONE;
          itemId = pendingRingtoneType;
          setAsRingtone(itemId, ringtoneType);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
          itemId = pendingRingtoneType;
          setAsRingtone(itemId, ringtoneType);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          ringtoneType = RingtoneManager.TYPE_ALARM;
          itemId = pendingRingtoneType;
          setAsRingtone(itemId, ringtoneType);
        }
        break;

      default:
        handled = false;
        break;
    }

    if (!handled)
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    permissionRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * Code 50 is the return from the write settings screen opened by requestWriteSettingsPermission.
   * If the permission is now granted, the stored group and position go on to the storage
   * permission step; otherwise they are cleared.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch(requestCode)
    {
      // Returning from the write settings screen.
      case 50:
        if (canWriteSettings())
        {
          if (permissionRequestCode != -1 && pendingRingtoneType != -1)
          {
            requestRingtonePermission(permissionRequestCode, pendingRingtoneType);
          }
        }
        else
        {
          permissionRequestCode = -1;
          pendingRingtoneType = -1;
        }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Makes the position current in the local playlist, then hands the whole playlist to the service
   * and asks it to play that index. If the service is not bound yet, the same play intent is also
   * used to bind; otherwise the seek bar is synced now.
   */
  private void playTrack(int position)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // The item is read from the adapter; without an adapter or an item, nothing is sent to the
    // service.
    AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoResume(false);

      Intent startIntent = new Intent(
        audioService.getPlayAction(),
        null,
        this,
        audioService.getClass());

      startIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", position);

      startService(startIntent);

      // A null titleView makes updateSeekBar write the new now-playing text into the title.
      titleView = null;
      if (!serviceBound)
      {
        bindPending = true;
        bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updateSeekBar();
      }
    }
  }

  /**
   * Connection to AudioService. On connect it syncs the seek bar, restarts blinking for a paused
   * track, reconciles this screen's playlist with the service's, and runs any pending autoplay.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder is cast to ServiceBinder, and its serviceRef yields the service instance.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      updateSeekBar();

      if (audioService != null && isPlayingCurrentPlaylist())
      {
        if (audioService.getState() == AudioService.PlaybackState.Paused)
        {
          if (blinkController != null) {
            blinkController.start();
          }
        }
      }

      // Find out if there already is a playlist in action.
      //
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service takes this playlist. If the service already holds the same playlist,
        // its instance replaces the local one and the adapter, so both sides share one current
        // index and mode.
        if (servicePlaylist == null || servicePlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoResume(false);
        }
        else // servicePlaylist is not empty...
        {
          if (playlist.isSameAs(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // If we have a track number to autoPlay, then do it now.
        if (autoPlayTrack >= 0)
        {
          // Autoplay runs only when the service is stopped or paused on another playlist, so a
          // track already playing here is not restarted. Example: AutoPlayTrack 2 with the service
          // stopped plays row 2, then the field resets to -1.
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        // If we don't have an autoPlayTrack and no autoPlayPending
        // either, then don't autoplay.
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // Icons follow the modes from preferences, whatever the service's playlist held.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // audioService is kept; only the bound flag drops.
      serviceBound = false;
    }
  };

  /**
   * Keeps audioCacheService set while bound. On connect it points the service at audio_cache.dat
   * and passes this screen's own file name to requestMergeAndDelete.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;
      audioCacheService.switchToFile("audio_cache.dat");
      audioCacheService.requestMergeAndDelete("Audio540162_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheRequest = null;
    }
  };

  /**
   * True only when the service is known and its playlist isSameAs this one; the service receiver,
   * buttons and seek bar are gated on it.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Mirrors service broadcasts into the controls, and ignores all of them while the service plays
   * some other playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      AudioService.PlaybackState state;
      String title;

      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
        intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);

        // valueOf throws on a missing or unknown state name.
        state = AudioService.PlaybackState.valueOf(stateName);
        switch (state)
        {
          case Stopped:
            if (progressBar == null)
            {
              progressBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (progressBar != null) {
              progressBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // After a stop the title is blanked unless it already shows no_track.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track)))
            {
              setTitle("");
            }
            break;

          case Preparing:
            if (audioService != null)
            {
              title = audioService.getNowPlayingText();
              setTitle(title);
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (progressBar != null) {
              progressBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          // A paused track makes the current time blink until another state stops it.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkController != null) {
              blinkController.start();
            }
            break;

          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
        }

        // Every state change redraws the list so rows can show the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action))
      {
        // Ignored until updateSeekBar has found the seek bar.
        if (progressBar != null)
        {
          int position = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);

          progressBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        title = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. With the service stopped and a title other than no_track on
        // screen, the title is blanked instead.
        if (title == null || title.length() == 0)
        {
          title = getString(R.string.no_track);
        }
        else if (audioService != null)
        {
          state = audioService.getState();
          if (state == AudioService.PlaybackState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track)))
          {
            title = "";
          }
        }
        setTitle(title);
      }
      else if ("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action))
      {
        String errorMessageText = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
        if (errorMessageText != null)
        {
          setTitle(errorMessageText);
        }
      }
    }
  }

  /**
   * Writes the status line and keeps it in statusText, which survives rotation and decides whether
   * later now-playing text may replace it.
   */
  private void setTitle(String title)
  {
    statusText = title;
    if (titleView == null)
    {
      titleView = (TextView)findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * True when the uri is non-null and differs from lastBadHtml.
   */
  private boolean hasNewHtml(String html)
  {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Exactly one of play and pause is visible when both are found: pause shows only when playing is
   * requested and the service plays this playlist.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    playing = playing && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Stops the blink timer and makes the time view visible, since blinking may have stopped in its
   * invisible phase.
   */
  private void stopBlinking()
  {
    if (blinkController != null && currentTimeView != null)
    {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!"com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Receives the playlist manager's results and adopts the manager's current playlist when one is
   * loaded or expanded.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      Playlist servicePlaylist;
      boolean updateService;

      String action = intent.getAction();

      if ("com.velvino.lguklaprojectoffln.Audio540162.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the local playlist is replaced: the service is updated only if it has no
        // playlist or holds one matching the old local playlist.
        updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        // The modes from preferences are applied to the loaded playlist, so the user's latest
        // choice overrides what the file held.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        servicePlaylist = Audio540162_PlaylistManager.getCurrentPlaylist();
        if (servicePlaylist != null)
        {
          playlist = servicePlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistToService(playlist);

          refreshAdapter();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Save the updated playlist to be reloaded at the next launch.
          savePlaylist();

          // Update the audio service...
          //
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBar();
          if (audioService != null && isPlayingCurrentPlaylist())
          {
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
              if (blinkController != null) {
                blinkController.start();
              }
            }
          }
        }
      }
      else if ("com.velvino.lguklaprojectoffln.Audio540162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist could be loaded, so it is built from the resource arrays instead.
        expandPlaylist();
      }
      else if ("com.velvino.lguklaprojectoffln.Audio540162.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same adoption as for a loaded playlist, without a save here, because the expand request
        // already asked the manager to save.
        updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        servicePlaylist = Audio540162_PlaylistManager.getCurrentPlaylist();
        if (servicePlaylist != null)
        {
          playlist = servicePlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistToService(playlist);

          refreshAdapter();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Update the audio service...
          //
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshProgress();
      }
      else if ("com.velvino.lguklaprojectoffln.Audio540162.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.velvino.lguklaprojectoffln.Audio540162.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // valueOf throws on an unknown status name; only ERROR_EXPANDING has an effect, which is
        // stopping the refresh progress.
        String statusCode = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");

        if (statusCode != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
          switch (status)
          {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
          }
        }
      }
    }
  }

  // Toggles the current time view to make it blink while paused.
  private BlinkTimer blinkController = new BlinkTimer(
                                   new Runnable()
                                   {
                                     @Override
                                     public void run()
                                     {
                                       if (currentTimeView != null)
                                       {
                                         // Each tick shows or hides the time view and then flips
                                         // the phase for the next tick.
                                         currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                                         titleBlinkVisible = !titleBlinkVisible;
                                       }
                                     }
                                   });

  /**
   * Polls the service position once a second while it plays and reschedules itself through the
   * seek bar; a -1 position shows 0:00. It stops rescheduling once playback stops or the seek bar
   * reference is gone.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (progressBar != null)
        {
          int position = audioService.getPosition();
          if (position != -1)
          {
            progressBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            progressBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
          {
            progressBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Walks the playlist in the background and corrects the cache service's record of each track
   * against the files on disk and, when the playback service is known, against what is playing.
   * activity must be set before execute; onPostExecute redraws the list if any record changed.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
  {
    Audio540162 activity;

    @Override
    protected final Boolean doInBackground(Object[] params)
    {
      Playlist playlist = activity.playlist;
      boolean changed = false;

      if (playlist != null && activity.audioCacheService != null)
      {
        // canCache decides whether a cached file may count as present; permitDownload decides
        // whether queued tracks may start downloading.
        boolean canCache = NetworkState.canUseCache();
        boolean permitDownload = NetworkState.canDownload();
        if (activity.audioService != null)
        {
          boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // With another playlist playing, the needle is AudioItem.empty(); currentTrack matters
          // only together with isPlayingThisPlaylist.
          AudioItem currentNeedle = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          // Walk through the playlist.
          int max = activity.playlist.size();
          for (int i = 0; i < max && !isCancelled(); i++)
          {
            AudioItem pi = activity.playlist.getItem(i);
            if (pi != null)
            {
              String label = pi.uri;
              boolean currentTrack = pi.matches(currentNeedle);
              // If the audio cache contains this track...
              if (activity.audioCacheService.hasItem(label))
              {
                CacheItem item = activity.audioCacheService.getCacheItem(label);
                // A complete entry whose file is missing, or whose cache cannot be used, is marked
                // incomplete. A finished download not yet marked complete becomes complete if its
                // file exists, or falls back to NONE.
                if (item.complete)
                {
                  // The cached file is gone or can't be used.
                  if (!(canCache && activity.isCachedFileAvailable(label)))
                  {
                    activity.audioCacheService.setItemComplete(label, false);
                    changed = true;
                  }
                }
                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (canCache && activity.isCachedFileAvailable(label))
                  {
                    activity.audioCacheService.setItemComplete(label, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemState(label, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = item.state;
                // A queued track starts downloading when the network allows it and the item is a
                // downloadable non-stream.
                if (permitDownload && state == CacheItem.CacheState.QUEUED)
                {
                  if (pi.isDownloadable() && !pi.type.isLiveStream())
                  {
                    activity.audioCacheService.downloadFile(pi.uri);
                  }
                }
                // A track that is no longer current can't be playing.
                else if ((state == CacheItem.CacheState.PLAYING ||
                          state == CacheItem.CacheState.STREAMING) &&
                         (!isPlayingThisPlaylist || !currentTrack))
                {
                  activity.audioCacheService.setItemState(label, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // Reflect the current status of the current track.
              if (isPlayingThisPlaylist && currentTrack)
              {
                CacheItem.CacheState state;
                // The current track's state follows the service: STREAMING or PLAYING while
                // playing, PAUSED while paused; a stopped current track is left unchanged.
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming()) {
                    state = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    state = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  state = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setItemState(label, state);
                changed = true;
              }
            }
          }
        }
        else // activity.audioService is null...
        {
          // Without a playback service only the file checks run.
          int max = activity.playlist.size();
          for (int i = 0; i < max && !isCancelled(); i++)
          {
            AudioItem pi = activity.playlist.getItem(i);
            if (pi != null)
            {
              String label = pi.uri;

              // If the audio cache contains this track...
              if (activity.audioCacheService.hasItem(label))
              {
                CacheItem item = activity.audioCacheService.getCacheItem(label);
                if (item.complete)
                {
                  if (canCache && activity.isCachedFileAvailable(label)) {
                    continue;
                  }
                  activity.audioCacheService.setItemComplete(label, false);
                }
                else
                {
                  if (item.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (canCache && activity.isCachedFileAvailable(label))
                  {
                    activity.audioCacheService.setItemComplete(label, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemState(label, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }

      return Boolean.valueOf(changed);
    }

    /**
     * Nothing is redrawn after cancellation or without a result.
     */
    @Override
    protected final void onPostExecute(Boolean flag)
    {
      if (isCancelled()) {
        return;
      }

      if (flag == null) {
        return;
      }

      boolean changed = flag.booleanValue();

      if (changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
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
   * Expands the refresh item's action view to show progress; before the menu exists it sets
   * progressWhenReady so onCreateOptionsMenu can do it later.
   */
  private void startRefreshProgress()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    }
    else {
      progressWhenReady = true;
    }
  }

  /**
   * Collapses the progress view if the item exists and clears any deferred request.
   */
  private void stopRefreshProgress()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * Creates the adapter on first use or hands it the current playlist, scrolls back to the saved
   * row, then runs a pending autoplay when both playlist and service exist.
   */
  private void refreshAdapter()
  {
    PlaylistAdapter pa;
    boolean wasActive;

    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(
        new PlaylistAdapter(
          this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_audio540162));
    }
    else
    {
      pa = (PlaylistAdapter)recyclerView.getAdapter();
      if (pa != null)
      {
        pa.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    if (playlist != null &&
        audioService != null)
    {
      // Same rule as onServiceConnected: play only if the service is stopped, or paused on another
      // playlist; the track request is consumed either way.
      if (autoPlayTrack >= 0)
      {
        wasActive = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
           (audioService.isPaused() && !wasActive)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (autoPlayPending)
      {
        wasActive = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
           (audioService.isPaused() && !wasActive)) {
          playTrack(0);
        }
      }
      else
      {
        // Nothing to autoplay, so the flags stay as they are.
        return;
      }
      autoPlayPending = false;
    }
  }

  // Hands a newly loaded playlist to the service, keeping the current
  // track and player state if the service was playing the same playlist.
  private void syncPlaylistToService(Playlist newPlaylist)
  {
    // Example: the service's playlist is at index 3, but the service now plays item B, found at
    // row 5 of the new list; index becomes 5 through indexOf, or indexOfUri if the object differs,
    // and is applied only if valid.
    if (audioService != null && newPlaylist != null)
    {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null)
      {
        Playlist.prepare();
        // Unless the service already holds newPlaylist itself, its current track is carried over.
        if (currentPlaylist != newPlaylist)
        {
          // For a playlist that isSameAs rejects, the method returns here and the service keeps
          // its own playlist.
          if (!currentPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // If the old index still holds the service's current item, that index is carried to the
          // new playlist as it is.
          int index = currentPlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copied in every case where the service had a playlist, including when it already held
        // newPlaylist.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * The stored preference wins; since it defaults to OFF when unset, the playlist and service
   * fallbacks apply only when getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = loadRepeatModePref();

    if (mode == null)
    {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  /**
   * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = loadShuffleModePref();

    if (mode == null)
    {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * valueOf throws if the stored name is not a RepeatMode constant.
   */
  private Playlist.RepeatMode loadRepeatModePref()
  {
    SharedPreferences prefs = getPrefs();
    return
      (prefs != null)
        ? Playlist.RepeatMode.valueOf(
          prefs.getString(
            "REPEAT_MODE",
            Playlist.RepeatMode.OFF.name()))
        : null;
  }

  private Playlist.ShuffleMode loadShuffleModePref()
  {
    SharedPreferences prefs = getPrefs();
    return
      (prefs != null)
        ? Playlist.ShuffleMode.valueOf(
          prefs.getString(
            "PLAYLIST_MODE",
            Playlist.ShuffleMode.SEQUENTIAL.name()))
        : null;
  }

  /**
   * A named preferences file, separate from getPreferences, which saveScrollPosition and
   * restoreScrollPosition use for this activity alone.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", (Context.MODE_PRIVATE));
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventKey()
  {
    return ("Audio".toLowerCase() +
              "_" +
              "event");
  }

  /**
   * Checks, in order, external storage, playlist, row, not a live stream, and telephony for
   * TYPE_RINGTONE, with a toast at the first failure. Otherwise SetRingtoneService gets the item,
   * the playlist folder and the type; pos is a row, ringtoneType a RingtoneManager constant.
   */
  private void setAsRingtone(int pos, int ringtoneType)
  {
    if (!isExternalStorageMounted())
    {
      Toast.makeText(
        this,
        getString(
          R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG)
      .show();
      return;
    }

    if (playlist == null)
    {
      Toast.makeText(
        this,
        R.string.error_no_playlist,
        Toast.LENGTH_LONG)
      .show();
      return;
    }

    AudioItem item = playlist.isValidIndex(pos)
                       ? playlist.getItem(pos)
                       : null;

    if (item == null)
    {
      Toast.makeText(
        this,
        R.string.error_could_not_get_selected_item,
        Toast.LENGTH_LONG)
      .show();
      return;
    }

    if (item.type.isLiveStream())
    {
      Toast.makeText(
        this,
        getString(
          R.string.unable_to_set_live_stream,
          getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG)
      .show();
      return;
    }

    // 1 is RingtoneManager.TYPE_RINGTONE; notification and alarm sounds do not need a phone.
    if (!hasTelephony() && ringtoneType == 1)
    {
      Toast.makeText(
        this,
        R.string.unable_to_set_ringtone_on_wifi,
        Toast.LENGTH_LONG)
      .show();
      return;
    }

    Intent intent = new Intent(this, SetRingtoneService.class);

    intent.putExtra(
      "com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM",
      item);

    intent.putExtra(
      "com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER",
      playlist.folder);

    intent.putExtra(
      "com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE",
      ringtoneType);

    startService(intent);
  }

  /**
   * Maps a RingtoneManager type to its display string; any other value throws, so callers pass 1,
   * 2 or 4.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int messageRes;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        messageRes = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        messageRes = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        messageRes = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException(
          "Invalid type: " + ringtoneType);
    }

    return getString(messageRes);
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives false.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telMgr == null ||
           telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * From API 23 (M), WRITE_SETTINGS must be granted in system settings; earlier versions get true.
   */
  private boolean canWriteSettings()
  {
    boolean value;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      value = Settings.System.canWrite(this);
    }
    else
    {
      value = true;
    }

    return value;
  }

  private void savePlaylist()
  {
    // The save request carries only the file name.
    Intent saveIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540162.PlaylistManager.action.SAVE", null, this, Audio540162_PlaylistManager.class);

    saveIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540162_playlist.json");

    // The playlist is passed through a static field rather than the intent.
    Audio540162_PlaylistManager.setCurrentPlaylist(playlist);

    startService(saveIntent);
  }

  /**
   * Example: title "Song", artist "A", year "1999" and no album give "Song (A, 1999)". A remote
   * item then gets a space and its uri. Without a title the uri alone is used. A non-empty
   * result is wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String prefix = "";

    if (item != null)
    {
      String localPrefix = item.title;
      if (localPrefix != null && localPrefix.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

          boolean validArtist = artist != null && artist.length() > 0;
          boolean validAlbum = album != null && album.length() > 0;
          boolean validYear = year != null && year.length() > 0;
          if (validArtist || validAlbum || validYear)
          {
            localPrefix += " (";
            if (validArtist)
            {
              localPrefix += artist;
              if (validAlbum) {
                localPrefix += ", " + album;
              }
              if (validYear) {
                localPrefix += ", " + year;
              }
            }
            else if (validAlbum) {
              localPrefix += album;
              if (validYear) {
                localPrefix += ", " + year;
              }
            }
            else if (validYear) {
              localPrefix += year;
            }
            localPrefix += ")";
          }

        if (item.isRemote())
        {
          if (localPrefix.length() > 0) {
            localPrefix += " ";
          }
          localPrefix += item.uri;
        }
        prefix = localPrefix;
      }
      else
      {
        // Without a title only a non-empty uri is used, and no details or uri suffix are added.
        String path = item.uri;
        if (path != null && path.length() > 0)
        {
          prefix = item.uri;
        }
      }
    }

    // An empty prefix returns "", which callers replace with their own fallback.
    return prefix.length() > 0 ? getString(R.string.listening_to, prefix) : "";
  }

  /**
   * Storage permission step: stores the group and position, then sets the sound at once if
   * WRITE_EXTERNAL_STORAGE is granted. Otherwise it requests the permission, after an explanation
   * dialog when the platform suggests one, with the group as request code for
   * onRequestPermissionsResult.
   */
  private void requestRingtonePermission(int ringtoneType, int itemId)
  {
    permissionRequestCode = ringtoneType;
    pendingRingtoneType = itemId;

    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        DialogInterface.OnClickListener clickListener =
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
              switch (whichButton)
              {
                case DialogInterface.BUTTON_NEGATIVE:
                  permissionRequestCode = -1;
                  pendingRingtoneType = -1;
                  break;

                case DialogInterface.BUTTON_POSITIVE:
                  // permissionRequestCode is read when the button is pressed and still holds the
                  // group stored above.
                  ActivityCompat.requestPermissions(
                    Audio540162.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
                  break;

                default:
                  permissionRequestCode = -1;
                  pendingRingtoneType = -1;
                  break;
              }
            }
          };

        DialogInterface.OnCancelListener cancelListener =
          new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              permissionRequestCode = -1;
              pendingRingtoneType = -1;
            }
          };

        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          clickListener,
          cancelListener);
      }
      else
      {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(
          this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          ringtoneType);
      }
    }
    else
    {
      // Groups map to RingtoneManager types 1, 2 and 4 (TYPE_ALARM). The pending state is cleared
      // here because no permission result will follow.
      switch (ringtoneType)
      {
        case 1:
          setAsRingtone(itemId, 1);
          break;

        case 2:
          setAsRingtone(itemId, 2);
          break;

        case 3:
          setAsRingtone(itemId, 4);
          break;
      }
      permissionRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Asks the user to grant WRITE_SETTINGS in system settings; the answer comes back through
   * onActivityResult code 50, which continues with the stored group and position. Cancel or the
   * negative button clears them.
   */
  private void requestWriteSettingsPermission(final int ringtoneType, int itemId)
  {
    permissionRequestCode = ringtoneType;
    pendingRingtoneType = itemId;

    DialogInterface.OnClickListener clickListener =
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int whichButton)
        {
          switch (whichButton)
          {
            case DialogInterface.BUTTON_NEGATIVE:
              permissionRequestCode = -1;
              pendingRingtoneType = -1;
              break;

            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package uri opens the settings page for this app.
              intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
              startActivityForResult(intent, 50);
              break;

            default:
              permissionRequestCode = -1;
              pendingRingtoneType = -1;
              break;
          }
        }
      };

    DialogInterface.OnCancelListener cancelListener =
      new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          permissionRequestCode = -1;
          pendingRingtoneType = -1;
        }
      };

    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      clickListener,
      cancelListener);
  }

  /**
   * Both buttons share one click listener, which tells them apart by its which argument.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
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
   * Empty messages are ignored; the one Toast instance is reused, so a new message replaces the
   * current text.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null) {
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
   * Asks the playlist manager to build the playlist from the four resource arrays and save it. An
   * empty playlist with this screen's id and modes goes through the manager's static field, and
   * the refresh progress runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent(
      "com.velvino.lguklaprojectoffln.Audio540162.PlaylistManager.action.EXPAND",
      null,
      getApplicationContext(),
      Audio540162_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

    builder.id = "Audio540162/playlist_4";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();

    Audio540162_PlaylistManager.setCurrentPlaylist(builder.build());

    expandIntent.putExtra(
      "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio540162_track_files);

    expandIntent.putExtra(
      "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio540162_track_titles);

    expandIntent.putExtra(
      "com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio540162_track_descriptions);

    expandIntent.putExtra(
      "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio540162_track_types);

    expandIntent.putExtra(
      "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
      "Audio540162_playlist.json");

    expandIntent.putExtra(
      "com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      true);

    startService(expandIntent);

    startRefreshProgress();
  }

  /**
   * Asks the manager to load the saved playlist file within the given max age; PLAYLIST_NOT_LOADED
   * leads to expandPlaylist, and PLAYLIST_LOADED is adopted by PlaylistManagerReceiver.
   */
  private void refreshPlaylist(long maxPlaylistAgeMilliseconds)
  {
    Intent loadIntent = new Intent(
      "com.velvino.lguklaprojectoffln.Audio540162.PlaylistManager.action.LOAD",
      null,
      this,
      Audio540162_PlaylistManager.class);

    loadIntent.putExtra(
      "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
      "Audio540162_playlist.json");

    loadIntent.putExtra(
      "com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maxPlaylistAgeMilliseconds);

    startService(loadIntent);
  }

  /**
   * Finishes the info flow with stream info or StreamInfo.empty(): task state is cleared at once,
   * then on the main thread the progress dialog is removed, the trackInfo fields are filled and
   * dialog 2 is shown.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info)
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null)
    {
      handler.post(
        new Runnable() {
        @Override
        public void run()
        {
          removeDialog(3); // TRACK_INFO_PROGRESS_DIALOG

          String shoutcastInfo = "";
          // Example: item title "Radio" with song title "Tune" gives "Radio", a blank line, then
          // "Tune". The stats block lists online or offline (by a nonzero status), listeners,
          // peak, max and bitrate on separate lines.
          if (info != null && info != StreamInfo.empty())
          {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0)
                               ? (item.title +
                                  lineSeparator +
                                  lineSeparator +
                                  info.getSongTitle())
                               : item.title;
            shoutcastInfo =
              getString(
                (info.status != 0)
                  ? R.string.metadata_status_online
                  : R.string.metadata_status_offline)
              +
              lineSeparator +
              getString(
                R.string.metadata_current_listeners,
                Integer.valueOf(info.currentListeners),
                Integer.valueOf(info.uniqueListeners))
              +
              lineSeparator +
              getString(
                R.string.metadata_peak_listeners,
                Integer.valueOf(info.peakListeners))
              +
              lineSeparator +
              getString(
                R.string.metadata_max_listeners,
                Integer.valueOf(info.maxListeners))
              +
              lineSeparator +
              getString(
                R.string.metadata_bitrate,
                Integer.valueOf(info.bitrate));
          }
          else
          {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcastInfo;
          // Artist, album and year are emptied so values from an earlier track do not show.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2); // TRACK_INFO_DIALOG

          hasNewHtml(item.uri);
        }
      });
    }
  }

  // The steps of a track info result that the listener and fallback helpers take on the main thread.
  void clearInfoTask() { trackInfoTask = null; }
  void clearPendingInfoItem() { pendingTrackInfoItem = null; }
  void resetTrackInfoScroll() { trackInfoScrollY = 0; }

  /**
   * True only with a bound cache service, a non-empty name and an existing file at the service's
   * path for it.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return audioCacheService != null &&
           fileName != null &&
           fileName.length() > 0 &&
           new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Accent comes from textColor, or from the toolbar theme's primary color when textColor is -1.
   * The icon color starts as accent and takes the theme's secondary color when a toolbar theme
   * exists; accent tints play, pause, skip buttons and text, and the icon color tints shuffle and
   * repeat.
   */
  private void applyThemeColors(int textColor)
  {
    if (textColor == -1)
    {
      int toolbarTheme;
      if ((toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0)
      {
        accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
      }
    }
    else {
      accentColor = textColor;
    }
    iconColor = accentColor;

    int toolbarTheme;
    if ((toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0)
    {
      iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), accentColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }

    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
  }

  /**
   * Brings seek bar, times, title and buttons in line with the service. When it plays this
   * playlist the bar is enabled, its max set to the duration and a touch listener installed;
   * otherwise everything shows a stopped state with no_track.
   */
  private void updateSeekBar()
  {
    progressBar = (SeekBar)findViewById(R.id.seekbar);

    if (progressBar == null) {
      return;
    }

    // If we are playing our own playlist...
    //
    if (audioService != null &&
        isPlayingCurrentPlaylist())
    {
      String text;
      int duration;
      progressBar.setEnabled(true);
      if (audioService.hasTrack())
      {
        progressBar.setMax(audioService.getDuration());
        // The now-playing text is written only when no title view is cached, or the title is unset
        // or says no_track, so an error or blanked title is kept.
        if (titleView == null ||
            statusText == null ||
            statusText.equals(getString(R.string.no_track)))
        {
          text = audioService.getNowPlayingText();
          setTitle(text);
        }
        int position = audioService.getPosition();
        if (position != -1)
        {
          progressBar.setProgress(position);
          text = TimeFormatter.format(position);
        }
        else
        {
          progressBar.setProgress(0);
          text = "0:00";
        }
        setCurrentTime(text);

        duration = audioService.getDuration();
        if (duration != -1)
        {
          text = TimeFormatter.format(duration);
        }
        else
        {
          text = "0:00";
        }
        setTotalTime(text);

        if (audioService.isPlaying())
        {
          // Starts the once-a-second position polling while playing.
          progressBar.postDelayed(progressUpdater, 1000);
        }
      }
      else // If no current track...
      {
        progressBar.setProgress(0);
      }

      progressBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
          {
            // Only touch moves seek, and only when the service plays this playlist; the time label
            // follows the thumb either way.
            if (fromTouch && audioService != null)
            {
              if (isPlayingCurrentPlaylist())
              {
                audioService.seekTo(progress);
              }
              Audio540162.this.setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });

      updatePlayPauseButtons(audioService.isPlaying());
    }
    else // If the service is playing from another playlist or
         // nothing, disable the seekbar and show things as if
         // playback is stopped.
    {
      progressBar.setEnabled(false);
      progressBar.setProgress(0);

      updatePlayPauseButtons(false);

      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTitle(getString(R.string.no_track));
      stopBlinking();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void setCurrentTime(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTime(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL resets the
   * drawable and uses the icon color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    int color;
    ImageButton shuffleButton;

    shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      switch (shuffleMode)
      {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = iconColor;
          break;

        case SHUFFLE:
          color = accentColor;
          break;

        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted with the
   * accent, OFF with the icon color.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    int color;
    ImageView repeatButton;

    repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      switch (repeatMode)
      {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = iconColor;
          break;

        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentColor;
          break;

        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = accentColor;
          break;

        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the local playlist, reshuffling it for SHUFFLE, and to the service's
   * playlist, which is reshuffled only when it is not the same playlist. The mode is committed to
   * preferences, which getShuffleMode reads first.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist == null || !servicePlaylist.isSameAs(playlist))) {
        servicePlaylist.shuffle();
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

    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Sets the mode on the service and the local playlist, updates the icon and commits it to
   * preferences, which getRepeatMode reads first.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getPrefs();
    SharedPreferences.Editor editor;
    if (prefs != null)
    {
      editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Scrolls to the row saved by saveScrollPosition, or row 0 when none was saved.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int scrollIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(scrollIndex);
      }
    }
  }

  /**
   * NO_POSITION, meaning no row is fully visible, is saved as 0. The playlist's playerState name
   * and current index go into the same commit.
   */
  private void saveScrollPosition()
  {
    int scrollIndex;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    if (layoutManager != null)
    {
      // NO_POSITION is -1
      scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (scrollIndex == RecyclerView.NO_POSITION) {
        scrollIndex = 0;
      }

      prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null)
      {
        editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", scrollIndex);

          //
          // Also save the playlist state
          //
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }
}
