/*
 * Shows a playlist of audio tracks and drives a bound playback service and a bound download cache
 * service from its buttons, list taps and context menus. onStart binds both services and registers
 * three local broadcast receivers, and onStop undoes all of it, so the service fields can be null
 * whenever a callback runs. The playlist is built straight from resource arrays or, when it is
 * expandable, loaded, expanded and saved by a separate playlist manager service whose broadcasts
 * PlaylistManagerReceiver applies. Playback broadcasts update the seek bar, the times, the play
 * and pause buttons and a blink of the time while paused. Shuffle and repeat modes live in shared
 * preferences.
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
import android.media.AudioManager;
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
 * Implements View.OnClickListener for the transport buttons and the mode indicators. It also
 * implements the adapter's two listener interfaces, so rows report taps to onItemClick and build
 * their context menus through onCreateItemContextMenu.
 */
public class Audio540168
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{

  /**
   * Static, so one checker serves every instance of this screen; isParentReachable passes it this
   * activity and the key "material".
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Vertical list layout. saveListScroll stores its first fully visible position and
   * restoreListScroll scrolls back to it.
   */
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  /**
   * The screen's playlist. onServiceConnected may swap in the service's own instance, and the
   * manager's LOADED and EXPANDED broadcasts may swap in a freshly loaded one. Comparisons with
   * the service's list go through isSameAs.
   */
  private Playlist playlist;
  /**
   * Set in onServiceConnected and cleared in onDestroy. onServiceDisconnected leaves it set, so a
   * non-null value alone does not show that the binding is live.
   */
  private AudioService audioService;
  /**
   * Set when the cache service connects. While it is null, the context-menu download and delete
   * actions start the service with an intent instead of calling it.
   */
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Becomes true in onRetainCustomNonConfigurationInstance and false again in each onPause.
   */
  private boolean retainingConfig;
  /**
   * -1 until onCreate resolves it with AppDefaults.getAppNameId. The share actions pass it to
   * AppDefaults.getAppName to build the fallback text that names the app.
   */
  int themeId = -1;
  /**
   * A sound request waiting on a permission: code 1, 2 or 3 for ringtone, notification or alarm,
   * with the track position in pendingItemIndex. -1 in either field means nothing is pending. The
   * paths that finish or refuse a request reset both to -1.
   */
  private int pendingPermissionCode = -1;
  private int pendingItemIndex = -1;
  /**
   * Overwritten from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private Toast toast = null;

  private int toolbarColor;
  /**
   * -1 has every bit set, so the AND leaves 0xDFFFFFFF. applyToolbarColors replaces both values
   * from the toolbar theme or swatch. activeIconColor tints the main controls and
   * inactiveIconColor the shuffle and repeat indicators when they are off.
   */
  private int activeIconColor = -1 & 0xDFFFFFFF;
  private int inactiveIconColor = -1 & 0xDFFFFFFF;

  /**
   * serviceBound turns true only in onServiceConnected. cacheServiceBound first takes the result
   * of bindService, so it is already true once the bind request is accepted, before the cache
   * connection arrives.
   */
  private boolean serviceBound = false;
  private boolean cacheServiceBound;
  /**
   * True from a bind request until onStop. It keeps onStart from binding a second time while the
   * first connection is still pending.
   */
  private boolean bindingInProgress = false;
  private MenuItem refreshMenuItem;
  private SeekBar seekBar;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView trackTitleView;

  private ImageButton playButton;
  private ImageButton pauseButton;

  private boolean notificationEnabled = true;
  private boolean ringtoneEnabled = true;
  private boolean alarmEnabled = true;

  private boolean shareMenuEnabled = true;
  private boolean shareEnabled = true;
  /**
   * Whether the track arrays need the playlist manager to expand them. It is saved and restored
   * with the instance state.
   */
  private boolean playlistExpandable;
  /**
   * When false, onCreateOptionsMenu removes the refresh item. An expandable playlist sets it in
   * onCreate, and it survives recreation through the saved state.
   */
  private boolean needRefreshAction;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheTask;
  /**
   * Reconciles the screen's playlist with the service's each time the binding completes. It then
   * carries out any pending auto-play and redraws the mode indicators.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder hands over the service through serviceRef. Later uses check audioService for
      // null, and updateSeekBar copes with a null service.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      updateSeekBar();
      // If this screen's playlist is paused in the service when the binding completes, the
      // current-time label starts blinking at once instead of waiting for a Paused broadcast.
      if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      if ((playlist != null) && (audioService != null))
      {
        // There are three cases. The service holds a non-empty list matching ours: ours is
        // replaced by the service's instance and the adapter is given it. The service holds
        // nothing or an empty list: ours is handed over. It holds a different non-empty list: that
        // list keeps playing and ours stays separate.
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          if (playlist.isSameAs(servicePlaylist))
          {
            playlist = servicePlaylist;
            // A reset of startIndex and auto-resume turned off go together here, in playTrackAt,
            // and in the context-menu pause, stop and rewind actions.
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoResume(false);
        }
        // autoPlayTrack comes from the launching intent's AutoPlayTrack extra. The track plays
        // only if the service is stopped, or is paused on some other playlist, so nothing
        // currently playing and no paused session of this list is replaced. It is reset to -1
        // either way, so it fires once.
        if (autoPlayTrack >= 0)
        {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
          {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        }
        else if (pendingAutoPlay)
        {
          // With no particular track requested, a pending auto-play starts the first track without
          // checking the service state.
          playTrackAt(0);
          pendingAutoPlay = false;
        }
      }
      // Redrawn after binding because getShuffleMode and getRepeatMode can fall back to the
      // service's modes.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared and audioService keeps its reference. playTrackAt sees the false
      // flag and binds again.
      serviceBound = false;
    }
  };

  /**
   * On connect the cache service is switched to audio_cache.dat and is given this screen's own
   * file name, Audio540168_cache.dat, through requestMergeAndDelete.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.switchToFile("audio_cache.dat");
      audioCacheService.requestMergeAndDelete("Audio540168_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Disconnection drops the pending download request. cacheServiceBound is left for onStop to
      // clear.
      downloadTask = null;
    }
  };

  private CacheRequest downloadTask;
  private boolean blinkVisible = false;
  // Toggles the visibility of the current time text on each tick.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Nothing happens until setCurrentTimeText or stopBlinking has looked the label up. The flag
      // is applied and then flipped, so successive ticks alternate: invisible first, because the
      // flag starts false, then visible, then invisible.
      if (currentTimeView != null)
      {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = (!blinkVisible);
      }
    }
  });

  /**
   * Created on the thread that builds the activity. Track info results, the fallback and the error
   * runnables are posted through it.
   */
  private final Handler handler = new Handler();

  /**
   * The display rotation, read once in onCreate.
   */
  private int displayRotation = -1;
  private String statusText;
  /**
   * The track position requested by the launching intent, or -1 when there is none. It is used up
   * by onServiceConnected or refreshList, whichever finds the service and playlist first.
   */
  private int autoPlayTrack = -1;
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * A request to start track 0 once both the service and the playlist are ready. onCreate clears
   * it.
   */
  private boolean pendingAutoPlay;
  /**
   * True while the track info dialog is open. It is saved across recreation so the dialog comes
   * back with its text.
   */
  boolean showingTrackInfo;

  /**
   * Scroll offset of the track info dialog. onSaveInstanceState reads it from the view,
   * onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for a new track.
   */
  int trackInfoScrollY;
  /**
   * The sections of the track info dialog as fillTrackInfo sets them. A null or empty value hides
   * its section in onPrepareDialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * A stream URL that isNewBadHtml compares against. A live stream whose URL equals it skips the
   * stream info fetch and shows empty stream info instead.
   */
  volatile String lastBadHtml;
  /**
   * Content view of the track info dialog. It is inflated in onCreateDialog, filled in
   * onPrepareDialog, and read for its scroll offset in onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * Set when showRefreshSpinner runs before the refresh menu item exists. onCreateOptionsMenu then
   * expands the item's action view. The flag is saved with the instance state.
   */
  private boolean startProgressWhenReady;

  /**
   * Copies the service's position onto the seek bar and label once a second. The loop ends by
   * itself when the service or the seek bar is gone. onStop nulls seekBar, so one last run finds
   * it null and stops.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          // A position of -1 means the service has none to report. The bar is given -1 as well and
          // the label reads 0:00.
          if (pos != -1) {
            seekBar.setProgress(pos);
            String formatted = TimeFormatter.format(pos);
            setCurrentTimeText(formatted);
          } else {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }
          // The runnable reposts only while the service is playing, so a pause or stop ends the
          // loop. A later Playing broadcast restarts it through updateSeekBar.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  @Override
  public String[] getParentClassNamesArray()
  {
    // The names returned come from the activity_000_classes string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Handles the transport buttons and the two mode indicators by view id. A null view and unknown
   * ids do nothing.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      // Play hands this screen's playlist to the service and asks it to play the playlist's
      // current index, or 0 when there is no playlist. Player type 0 is sent. With no known
      // service the tap does nothing.
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int index = 0;
        if (playlist != null) {
          index = playlist.getCurrentIndex();
        }
        intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);
        intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventKey();
        getActivityTitleForAnalytics();
        return;
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService == null) {
        return;
      }
      Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
      startService(intent);
      return;
    }
    else if (id == R.id.stop)
    {
      if (audioService == null) {
        return;
      }
      Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      startService(intent);
      return;
    }
    else if (id == R.id.prev)
    {
      // If the service holds this playlist, the previous request goes to the service. Otherwise
      // only the list's own selection steps back and the rows are redrawn, and nothing plays. With
      // no playlist a toast reports it.
      if (isPlayingThisPlaylist())
      {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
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
      // Same split as previous: the service advances when it holds this list. Otherwise the local
      // selection moves with reason MANUAL.
      if (isPlayingThisPlaylist())
      {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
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
      // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL switches to
      // SEQUENTIAL.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode)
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

        default:
          break;
      }
    }
  }

  /**
   * Context menu items carry the row position as the item id and the action as the group id, as
   * onCreateItemContextMenu sets them. Handled groups return true even when a guard stops the
   * action. An item id of -1 goes straight to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Track info: the chosen item is stored in trackInfoItem and progress dialog 3 is shown.
    // onPrepareDialog for that id starts the fetch.
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null)
        {
          trackInfoItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
      // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Writing system
      // settings needs its own grant on Android 6.0 and newer. Without that grant,
      // requestWriteSettings asks the user and onActivityResult resumes with the pending code.
      case 1:
        if (ringtoneEnabled)
        {
          if (canWriteSettings()) {
            setSoundWithPermission(1, itemId);
          } else {
            requestWriteSettings(1, itemId);
          }
        }
        break;
      case 2:
        if (notificationEnabled)
        {
          if (canWriteSettings()) {
            setSoundWithPermission(2, itemId);
          } else {
            requestWriteSettings(2, itemId);
          }
        }
        break;
      case 3:
        if (alarmEnabled)
        {
          if (canWriteSettings()) {
            setSoundWithPermission(3, itemId);
          } else {
            requestWriteSettings(3, itemId);
          }
        }
        break;
      // Share sends the track's listening_to text as plain text through ACTION_SEND. When the
      // track gives no text, the message names the app instead.
      case 4:
        if (shareEnabled)
        {
          Intent intent = null;
          if (playlist != null)
          {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null)
            {
              String shareText = getNowPlayingText(selected);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, themeId));
              }
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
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
      // Download then play. The play request is wrapped in a PendingIntent that goes to the cache
      // service with the download. It carries the track index, the playlist id, the manager's
      // action prefix, the title when present, and a second PendingIntent that loads the saved
      // playlist file. Live streams and items that cannot be downloaded are skipped without a
      // message.
      case 11:
      {
        if (playlist == null) {
          break;
        }
        AudioItem selected = playlist.getItem(itemId);
        if ((selected == null) || (!selected.isDownloadable()) || (selected.type.isLiveStream())) {
          break;
        }
        // Each PendingIntent gets a fresh request code. With flags 0, a matching earlier
        // PendingIntent would otherwise be returned still holding its old extras.
        int requestCode = RequestCodes.next();
        Playlist currentList = playlist;
        String title = selected.title;
        Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", itemId);
        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
        if (currentList != null) {
          playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", currentList.id);
        }
        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX", Audio540168_PlaylistManager.getActionPrefix());
        if ((title != null) && (!title.isEmpty())) {
          playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title);
        }
        Intent loadIntent = Audio540168_PlaylistManager.createLoadIntent(this, "Audio540168_playlist.json");
        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
        if (pendingPlay != null)
        {
          // A bound cache service is called directly. Otherwise the service is started with the
          // same data as intent extras.
          if (audioCacheService != null)
          {
            audioCacheService.requestDownload(selected.uri, false, true, pendingPlay);
          }
          else
          {
            Intent downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", selected.uri);
            downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", pendingPlay);
            startService(downloadIntent);
          }
          getEventKey();
          getActivityTitleForAnalytics();
        }
        else
        {
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        }
        break;
      }
      // Download only. AUTOPLAY is false when the request goes by intent.
      case 12:
      {
        if (playlist == null) {
          break;
        }
        AudioItem selected = playlist.getItem(itemId);
        if ((selected == null) || (!selected.isDownloadable()) || (selected.type.isLiveStream())) {
          break;
        }
        if (audioCacheService == null)
        {
          Intent downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", selected.uri);
          downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
          startService(downloadIntent);
          break;
        }
        audioCacheService.downloadFile(selected.uri);
        break;
      }
      // Cancelling needs the bound cache service; without it nothing happens.
      case 13:
      {
        if ((playlist == null) || (audioCacheService == null)) {
          break;
        }
        AudioItem selected = playlist.getItem(itemId);
        if (selected == null) {
          break;
        }
        audioCacheService.cancelDownload(selected.uri);
        break;
      }
      // Both groups play the chosen track.
      case 14:
      case 15:
        playTrackAt(itemId);
        getEventKey();
        getActivityTitleForAnalytics();
        break;
      // Pause applies only when the service holds this playlist and the chosen row is its current
      // track. Stop below uses the same guard.
      case 16:
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
        {
          audioService.startIndex = 0;
          audioService.setAutoResume(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
        {
          audioService.startIndex = 0;
          audioService.setAutoResume(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      // Rewind to the start of the chosen track.
      case 18:
        if ((audioService != null) && (playlist != null))
        {
          // changed records whether anything was reset, and the rows redraw only then. For a row
          // that is not current, a reset needs the bound cache service.
          boolean changed = false;
          if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
          {
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            // seekTo rewinds the service's current track, while the stored progress reset below
            // targets the URL at itemId.
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
            }
            changed = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
            changed = true;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the cached file: directly when the cache service is bound, otherwise through a
      // DELETE intent.
      case 19:
      {
        if (playlist == null) {
          break;
        }
        AudioItem selected = playlist.getItem(itemId);
        if (selected == null) {
          break;
        }
        if (audioCacheService == null)
        {
          Intent deleteIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", selected.uri);
          startService(deleteIntent);
          break;
        }
        audioCacheService.deleteCached(selected.uri);
        break;
      }
      // Unknown groups go to the superclass.
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Wires up the controls and the list and restores saved dialog and refresh state. It then gets a
   * playlist in one of three ways: a load through the manager, a build straight from the resource
   * arrays, or a wait for a manager job that is already running.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    boolean restoringTrackInfo;
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio540168_activity_title);
    // The controls layout is inflated into the stub. If that yields no view, the stub is hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
        stub.setLayoutResource(R.layout.music_controls);
        // The inflated root keeps the id its own layout gives it instead of
        // taking a new one from the stub.
        stub.setInflatedId(View.NO_ID);
        if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
        }
    }

    // The buttons are cached in fields. updatePlayPauseButtons uses the same lazy lookup.
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton prev = (ImageButton)findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    ImageButton next = (ImageButton)findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }
    ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }

    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // Fixed size tells RecyclerView that changes to the items do not change its own size.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.themeId == -1) {
      this.themeId = AppDefaults.getAppNameId(this);
    }
    // restoringTrackInfo is true when the dialog was open, or a fetch was pending, at save time.
    // It selects a max age of 0 for the playlist load below.
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      // These keys must match the ones onSaveInstanceState writes.
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.trackInfoItem != null)
        restoringTrackInfo = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    // The auto-play extra is read only on a fresh start, so recreation, for example after
    // rotation, does not replay it.
    if (intent != null && savedInstanceState == null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.pendingAutoPlay = false;
    // When the manager is idle, an expandable playlist is loaded through it and any other playlist
    // is built at once from the resource arrays.
    if (!Audio540168_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio540168_track_types, R.array.Audio540168_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        long timeMillis;
        // 86400000 ms is 24 hours, the usual max age passed for the saved playlist. 0 is passed
        // while the track info dialog is open or being fetched.
        if (!this.showingTrackInfo && !restoringTrackInfo)
          timeMillis = 86400000L;
        else
          timeMillis = 0L;
        startPlaylistLoad(timeMillis);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id, source and owner as in expandPlaylist.
        builder.id = "Audio540168/playlist_6";
        builder = builder.fromResources(this, R.array.Audio540168_track_files, R.array.Audio540168_track_titles, R.array.Audio540168_track_descriptions, R.array.Audio540168_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        this.playlist = builder.build();
        // Installs the adapter and runs any pending auto-play.
        refreshList();
      }
    }
    else
    {
      // A manager job is already running, and its result arrives through PlaylistManagerReceiver
      // once onStart registers it. Only a fresh start recomputes whether the refresh action is
      // needed; recreation has already restored it.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio540168_track_types, R.array.Audio540168_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Audio540168_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }
    // The hardware volume keys adjust media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.displayRotation = defaultDisplay.getRotation();
    }
    // -1 means there is no swatch yet, so icon colors come from the toolbar theme.
    applyToolbarColors(-1);
  }

  /**
   * Id 2 is the track info dialog and id 3 the progress dialog shown while info loads. Other ids
   * go to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    default:
      return super.onCreateDialog(id);
    case 2:
      // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this)
        .setCancelable(true)
        .setView(this.trackInfoView)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Closing the dialog by OK or by cancel clears showingTrackInfo, so it is not restored
            // after recreation.
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        }).create();
    // Id 3 has no statements of its own and leaves the switch for the progress dialog built below.
    case 3:
    }
    ProgressDialog progressdialog = new ProgressDialog(this);
    progressdialog.setMessage(getString(R.string.getting_track_info));
    progressdialog.setIndeterminate(true);
    // Cancelling while a fetch runs stops the task, drops the pending item and removes dialog 3,
    // so it is built afresh next time.
    progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        if (trackInfoTask != null)
        {
          trackInfoTask.cancel(true);
          trackInfoTask = null;
          trackInfoItem = null;
          removeDialog(3);
        }
      }
    });
    return progressdialog;
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * A running fetch is cancelled, and the item and service references are dropped before the
   * superclass tears down.
   */
  @Override
  public void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Checks the submenu entries that match the current modes. Repeat falls back to the off entry
   * for any mode other than ONE_TRACK and ALL_TRACKS.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
      if (shuffleSubMenu != null)
      {
        MenuItem shuffleMenuItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleMenuItem != null)
          shuffleMenuItem.setChecked(true);
      }
    }
    MenuItem refreshRepeatItem = menu.findItem(R.id.repeat_mode);
    if (refreshRepeatItem != null)
    {
      SubMenu repeatSubMenu = refreshRepeatItem.getSubMenu();
      if (repeatSubMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int resMenuId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case ONE_TRACK:
            resMenuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            resMenuId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem repeatMenuItem = repeatSubMenu.findItem(resMenuId);
        if (repeatMenuItem != null)
          repeatMenuItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * When sharing is enabled the share item is pinned to the bar with an icon; otherwise it is
   * removed. The refresh item is kept only when needRefreshAction is set, and a spinner requested
   * earlier starts now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuinflater;
    MenuItem shareItem;
    menuinflater = getMenuInflater();
    menuinflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareMenuEnabled)
    {
      shareItem = menu.findItem(R.id.share);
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
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        showRefreshSpinner();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuinflater, menu, false);
  }

  /**
   * Items marked handled return true. Everything else, including the two shuffle entries, also
   * reaches the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    int itemId = item.getItemId();
    Playlist.RepeatMode repeatMode;
    Playlist.ShuffleMode shuffleMode;
    switch (itemId)
    {
      // This screen always reports that there is no current track.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // Refresh saves the scroll position first, then asks the manager to expand the playlist from
      // the resource arrays.
      case R.id.refresh:
        saveListScroll();
        expandPlaylist();
        getEventKey();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      // Repeat entries need a playlist. Without one they fall through to the superclass.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      // The share text is built in this order. With a service track, it is listening_to around the
      // service's now-playing text, unless that is the no_track placeholder, plus the URL for
      // remote items. Otherwise it is the playlist's current item. Otherwise it names the app.
      case R.id.share:
      {
        String title = "";
        if ((audioService != null) && (audioService.hasTrack()))
        {
          String trackTitle = audioService.getNowPlayingText();
          if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
            title = getString(R.string.listening_to, trackTitle);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && (audioItem.isRemote()))
          {
            if (title.length() > 0)
              title = title + " ";
            title = title + audioItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          title = getNowPlayingText(playlist.getCurrentItem());
        }
        if (title.length() == 0) {
          title = getString(R.string.listening_to, AppDefaults.getAppName(this, themeId));
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", title);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      // Stop goes to the service when one is known and is reported as handled either way.
      case R.id.stop:
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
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
   * Saves the list's scroll position, the playlist's player state and its current track to the
   * activity's own preferences.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListScroll();
    this.retainingConfig = false;
  }

  /**
   * Id 2 fills the track info dialog from the stored fields, and id 3 starts the fetch for
   * trackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each section below (artist, album, year, stream info and description) shows its heading,
      // divider line and text only when its value is non-empty, and hides all three otherwise.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          // The title falls back to track_has_no_title when it is null or empty.
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
            titleText.setText(this.trackInfoTitle);
          else
            titleText.setText(getString(R.string.track_has_no_title));
        }
        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        View line = this.trackInfoView.findViewById(R.id.artist_line);
        TextView infoText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (infoText != null)
          {
            infoText.setText(this.trackInfoArtist);
            infoText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (infoText != null)
            infoText.setVisibility(View.GONE);
        }
        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        infoText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (infoText != null)
          {
            infoText.setText(this.trackInfoAlbum);
            infoText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (infoText != null)
            infoText.setVisibility(View.GONE);
        }
        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        infoText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (infoText != null)
          {
            infoText.setText(this.trackInfoYear);
            infoText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (infoText != null)
            infoText.setVisibility(View.GONE);
        }
        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        infoText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (infoText != null)
          {
            infoText.setText(this.trackInfoShoutcast);
            infoText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (infoText != null)
            infoText.setVisibility(View.GONE);
        }
        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        infoText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (infoText != null)
          {
            infoText.setText(this.trackInfoDescription);
            infoText.setVisibility(View.VISIBLE);
            // Posted so the scroll runs after the dialog's layout pass, when the content is tall
            // enough to reach the saved offset.
            final ScrollView scrollview = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
              scrollview.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    scrollview.scrollTo(0, trackInfoScrollY);
                  }
                });
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (infoText != null)
            infoText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      // Chooses a fetch by item kind: stream info for live streams, asset info for bundled assets,
      // and remote info for everything else. The task is kept in trackInfoTask so cancelling
      // dialog 3 can stop it.
      final AudioItem item = this.trackInfoItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          // A stream whose URL equals lastBadHtml is not fetched again; showTrackInfo gets empty
          // info and the dialog opens at once. For example, lastBadHtml "u" and item.uri "u" make
          // this false.
          if (isNewBadHtml(item.uri))
          {
            this.trackInfoItem = item;
            Audio540168_StreamInfoListener tasklistener = new Audio540168_StreamInfoListener(this, item);
            StreamInfoTask streaminfotask = new StreamInfoTask(tasklistener);
            this.trackInfoTask = streaminfotask;
            streaminfotask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, StreamInfo.empty());
          return;
        }
        this.trackInfoItem = item;
        Audio540168_TrackInfoListener tasklistener = new Audio540168_TrackInfoListener(this, item);
        if (item.isAsset())
        {
          AssetInfoTask assetInfoTask = new AssetInfoTask(tasklistener);
          this.trackInfoTask = assetInfoTask;
          try
          {
            String assetPath = item.uri;
            String folder = (playlist != null) ? playlist.folder : null;
            // Assets sit under the playlist folder when one is set: folder "music" and uri "a.mp3"
            // open "music/a.mp3".
            if ((folder != null) && (!"".equals(folder)))
            {
              assetPath = folder + "/" + assetPath;
            }
            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
            assetInfoTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
            return;
          }
          catch (IOException e1) {
            e1.printStackTrace();
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Audio540168_TrackInfoFallback(this, item));
            }
            return;
          }
        }
        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(tasklistener);
        this.trackInfoTask = remoteInfoTask;
        remoteInfoTask.execute(new String[] { item.uri });
        return;
      }
      // With no item to describe, an error runnable is posted instead.
      if (handler != null)
      {
        handler.post(new Audio540168_TrackInfoErrorRunnable(this));
      }
    }
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventKey();
    getActivityTitleForAnalytics();
  }

  /**
   * For expandable playlists the manager's saved status picks the next step: EXPANDED expands
   * again, SAVED reloads the file with a 24-hour max age, and any other status leaves the list as
   * it is.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Audio540168_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (playlistStatus == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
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
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys that onCreate reads back. The dialog's scroll offset is read from the live
   * view only while the dialog is showing; otherwise the last stored value is saved.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    if (this.trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binds the services and registers the three local receivers. Each step is guarded, so an
   * onStart without an onStop in between does not repeat it.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    // The cache service keeps the download state of the tracks; it gets this screen's cache files.
    if (!cacheServiceBound)
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.bindingInProgress))
    {
      this.bindingInProgress = true;
      // The audio service is bound with a START intent rather than started, with player type 0.
      Intent intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
      // bindingInProgress stops a second bind from starting
      // before onServiceConnected sets serviceBound.
      bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    // Receivers are created once per start. onStop unregisters them and nulls the fields, so the
    // next onStart registers fresh ones.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
      filter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
      filter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
      filter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540168.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.velvino.lguklaprojectoffln.Audio540168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.velvino.lguklaprojectoffln.Audio540168.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.velvino.lguklaprojectoffln.Audio540168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.velvino.lguklaprojectoffln.Audio540168.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    // The audio service may not be bound yet. onServiceConnected runs updateSeekBar again once it
    // is.
    updateSeekBar();
  }

  /**
   * Tears down in this order: the cache binding, the playlist save, the cache task, the audio
   * binding, the receivers, and then the cached views, the spinner and the blink.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }

    // An expandable playlist is saved on stop unless the manager is already saving or expanding
    // it.
    if ((this.playlistExpandable) && (!Audio540168_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // A bind still in progress is unbound too, and both flags reset for the next onStart.
    if (this.serviceBound || this.bindingInProgress)
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.bindingInProgress = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // The views are dropped so they are looked up again later. Nulling seekBar also ends the
    // progressUpdater loop.
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshSpinner();
    stopBlinking();
  }

  /**
   * A swatch of -1 leaves the controls' background alone; any other value becomes their
   * background. The icons are recolored either way.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor)
  {
    if (swatchRgb != -1)
    {
      this.toolbarColor = swatchRgb;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(swatchTitleTextColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio540168_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 comes back from the write-settings screen that requestWriteSettings opens. If
   * settings can now be written and a sound request is pending, it continues to the storage
   * permission step. If they still cannot be written, the pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case 50:
        if (canWriteSettings()) {
          if ((this.pendingPermissionCode != -1) && (this.pendingItemIndex != -1)) {
            setSoundWithPermission(this.pendingPermissionCode, this.pendingItemIndex);
          }
        }
        else
        {
          this.pendingPermissionCode = -1;
          this.pendingItemIndex = -1;
        }
        break;
    }
  super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Request codes 1 to 3 are the permission codes from setSoundWithPermission. They map to
   * ringtone types 1, 2 and 4, the values getRingtoneTypeName accepts. The pending request is
   * cleared afterwards whatever the code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      case 1:
        // Index 0 of grantResults is checked because only one permission is requested. An empty
        // array counts as a denial.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setRingtoneForItem(this.pendingItemIndex, 1);
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setRingtoneForItem(this.pendingItemIndex, 2);
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setRingtoneForItem(this.pendingItemIndex, 4);
        break;
    }
    this.pendingPermissionCode = -1;
    this.pendingItemIndex = -1;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Each action gets its own group id, with the row position as item id, which
   * onContextItemSelected reads back. The track info entry needs a resolvable item, and the
   * ringtone entry also needs phone service.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
  {
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneEnabled) && (hasPhoneService())) {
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

  /**
   * Below Android 6.0 this returns true without asking.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasPhoneService()
  {
    TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
    // A missing TelephonyManager is treated as having phone service.
    return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * True only when the external storage state is exactly "mounted".
   */
  private static boolean isExternalStorageMounted()
  {
    boolean mounted = false;
    if ("mounted".equals(Environment.getExternalStorageState())) {
      mounted = true;
    }
    return mounted;

  }

  /**
   * Maps ringtone types 1, 2 and 4 to their display names. Any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    switch (ringtoneType)
    {
    case 1:
      return getString(R.string.ringtone);
    case 2:
      return getString(R.string.notification_sound);
    case 4:
      return getString(R.string.alarm_sound);
    default:
      throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
    }

  }

  /**
   * Builds the share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
   * (A, 1999)", plus " " and the URL for a stream. With no title only the URL is used; with
   * neither, an empty string. A non-empty result is wrapped in listening_to.
   */
  private String getNowPlayingText(AudioItem audioItem)
  {
    String track = "";
    if (audioItem != null) {
      String trackTitle = audioItem.title;
      if ((trackTitle != null) && (trackTitle.length() > 0)) {
        String trackArtist = audioItem.artist;
        String trackAlbum = audioItem.album;
        String trackYear = audioItem.year;
        boolean artist;
        if ((trackArtist != null) && (trackArtist.length() > 0))
          artist = true;
        else
          artist = false;
        boolean album;
        if ((trackAlbum != null) && (trackAlbum.length() > 0))
          album = true;
        else
          album = false;
        boolean year;
        if ((trackYear != null) && (trackYear.length() > 0))
          year = true;
        else
          year = false;
        if ((artist) || (album) || (year)) {
          String described = trackTitle + " (";
          if (artist) {
            described = described + trackArtist;
            if (album) {
              described = described + ", " + trackAlbum;
            }
            if (year) {
              described = described + ", " + trackYear;
            }
          } else if (album) {
            described = described + trackAlbum;
            if (year) {
              described = described + ", " + trackYear;
            }
          } else if (year) {
            described = described + trackYear;
          }
          trackTitle = described + ")";
        }
        if (audioItem.isRemote()) {
          if (trackTitle.length() > 0)
            trackTitle = trackTitle + " ";
          trackTitle = trackTitle + audioItem.uri;
        }
        track = trackTitle;
      } else {
        String trackUrl = audioItem.uri;
        if ((trackUrl != null) && (trackUrl.length() > 0)) {
          track = audioItem.uri;
        }
      }
    }
    String message = track.length() > 0 ? getString(R.string.listening_to, track) : "";
    return message;

  }

  /**
   * Always returns "audio_event".
   */
  private static String getEventKey()
  {
    String activityName = "Audio".toLowerCase();
    String eventName = activityName + "_event";
    return eventName;
  }

  /**
   * Continues a sound request once writing settings is allowed. Without storage permission it
   * records the request and asks for it, first through an explanation dialog when the system
   * advises one; the answer arrives in onRequestPermissionsResult. With permission it acts at
   * once, mapping codes 1, 2 and 3 to ringtone types 1, 2 and 4.
   */
  private void setSoundWithPermission(int permissionCode, int itemIndex)
  {
    this.pendingPermissionCode = permissionCode;
    this.pendingItemIndex = itemIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        String permissionExplanation = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {

            switch (i)
            {
              case Dialog.BUTTON_POSITIVE:
                // The request code is the pending permission code, which
                // onRequestPermissionsResult maps back to a ringtone type.
                ActivityCompat.requestPermissions(Audio540168.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio540168.this.pendingPermissionCode);
                break;
              default:
                Audio540168.this.pendingPermissionCode = -1;
                Audio540168.this.pendingItemIndex = -1;
                break;
            }
          }

        };
        showConfirmDialog(permissionExplanation, onClick, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionCode);
      }
    } else {
      switch (permissionCode)
      {
        case 1:
          setRingtoneForItem(itemIndex, 1);
          break;
        case 2:
          setRingtoneForItem(itemIndex, 2);
          break;
        case 3:
          setRingtoneForItem(itemIndex, 4);
          break;
      }
      this.pendingPermissionCode = -1;
      this.pendingItemIndex = -1;
    }
  }

  /**
   * With swatchColor -1 the active color is the toolbar theme's primary color; otherwise it is the
   * swatch itself. The inactive color comes from the theme's secondary color given the active one.
   * If no toolbar theme resolves, inactive equals active, and with -1 the active color keeps its
   * previous value. Main controls and time labels take active; shuffle and repeat take inactive.
   */
  private void applyToolbarColors(int swatchColor)
  {
    int resId;
    int colorFilter;
    if (swatchColor == -1)
    {
      resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (resId != 0)
      {
        colorFilter = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, resId));
        this.activeIconColor = colorFilter;
      }
    }
    else
    {
      this.activeIconColor = swatchColor;
    }
    this.inactiveIconColor = this.activeIconColor;
    resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (resId != 0)
    {
      this.inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, resId), this.activeIconColor);
    }
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null)
    {
      colorFilter = this.activeIconColor;
      PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
      imageView.setColorFilter(colorFilter, mode);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null)
    {
      colorFilter = this.activeIconColor;
      PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
      imageView.setColorFilter(colorFilter, mode);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.activeIconColor);
    }
    TextView textColor = (TextView)findViewById(R.id.time_current);
    if (textColor != null) {
      textColor.setTextColor(this.activeIconColor);
    }

    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null)
    {
      colorFilter = this.activeIconColor;
      PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
      imageView.setColorFilter(colorFilter, mode);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null)
    {
      colorFilter = this.activeIconColor;
      PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
      imageView.setColorFilter(colorFilter, mode);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null)
    {
      colorFilter = this.inactiveIconColor;
      PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
      imageView.setColorFilter(colorFilter, mode);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      colorFilter = this.inactiveIconColor;
      PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
      imageView.setColorFilter(colorFilter, mode);
    }
    textColor = (TextView)findViewById(R.id.time_total);
    if (textColor != null) {
      textColor.setTextColor(this.activeIconColor);
    }

  }

  /**
   * The max age in milliseconds goes to the manager with the playlist file name, and
   * PlaylistManagerReceiver handles the result.
   */
  private void startPlaylistLoad(long maxAge)
  {
    Intent loadIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540168.PlaylistManager.action.LOAD", null, this, Audio540168_PlaylistManager.class);
    loadIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540168_playlist.json");
    loadIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);

  }

  /**
   * Checks in order that external storage is mounted, that there is a playlist and a valid index,
   * that the item is not a live stream, and that there is phone service when the type is 1. The
   * first check that fails is reported by a toast. If all pass, the item, the playlist folder and
   * the type go to SetRingtoneService.
   */
  private void setRingtoneForItem(int itemIndex, int ringtoneType)
  {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(itemIndex))
          item = playlist.getItem(itemIndex);
        if (item != null) {
          if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;

          }
          if ((!hasPhoneService()) && (ringtoneType == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;

          }
          Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
          ringtoneIntent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
          ringtoneIntent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          ringtoneIntent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(ringtoneIntent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

  }

  /**
   * One Toast is reused, so quick successive messages replace its text rather than queueing.
   * Null or empty messages are ignored.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0)) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }

    }

  }

  /**
   * A null URL counts as not new.
   */
  private boolean isNewBadHtml(String url)
  {
    boolean newHtml = url != null && !url.equals(this.lastBadHtml);
    return newHtml;
  }

  /**
   * Asks the cache service where the file for a URL would be stored and checks that the file
   * exists. It returns false without a bound service or for an empty path.
   */
  private boolean isCached(String path)
  {
    return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getFilePath(path)).exists();
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument. Back or a touch
   * outside goes to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok, clickListener)
            .setNegativeButton(R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
  }

  /**
   * With real stream info, the title is the item's title, a blank line, then the current song when
   * one is given. The stream section lists status, current and unique listeners, peak, max and
   * bitrate, one per line. With null or empty info only the title remains. For example, title
   * "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
   */
  private void fillTrackInfo(AudioItem item, StreamInfo info) {
    String streamInfoText;
    if ((info != null) && (info != StreamInfo.empty())) {
      String separator = System.getProperty("line.separator");
      String streamDescription = info.getSongTitle();
      if (streamDescription.length() > 0) {
        streamDescription = item.title + separator + separator + streamDescription;
      } else {
        streamDescription = item.title;
      }
      this.trackInfoTitle = streamDescription;

      // Any non-zero status shows as online.
      String statusText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
      String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
      String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
      String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
      streamInfoText = statusText + separator +
              currentListeners + separator +
              peakListeners + separator +
              maxListeners + separator +
              bitrate;
    } else {
      this.trackInfoTitle = item.title;
      streamInfoText = "";
    }

    trackInfoShoutcast = streamInfoText;
    // Artist, album and year are always blanked here, so their sections hide.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the fetch state at once, then posts the rest to the handler: close progress dialog 3,
   * fill the fields, reset the scroll and open dialog 2.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (handler != null) {
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          Audio540168.this.removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      };
      handler.post(runnable);
    }
  }

  // The steps of a track info result that the listener and fallback helpers take on the main thread.
  void clearInfoTask() { trackInfoTask = null; }
  void clearPendingInfoItem() { trackInfoItem = null; }
  void resetTrackInfoScroll() { trackInfoScrollY = 0; }

  /**
   * statusText is kept alongside the view, so the title survives recreation and the receivers can
   * compare it with the no_track placeholder.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(text);
  }

  /**
   * When the service holds this playlist, refreshes the seek bar, times, title and play and pause
   * buttons from it; otherwise puts everything in the idle state. The seek bar is looked up again
   * on each call.
   */
  private void updateSeekBar()
  {

    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    SeekBar bar = this.seekBar;
    int i;
    if (bar != null) {
      if ((this.audioService != null) && (isPlayingThisPlaylist())) {
        bar.setEnabled(true);
        // The bar's max is the duration. Position and total fall back to 0:00 when the service
        // reports -1.
        if (this.audioService.hasTrack()) {
          i = this.audioService.getDuration();
          bar.setMax(i);

          // The service's now-playing text replaces the title only when none is shown yet or the
          // placeholder is.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
          {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          String s;
          i = this.audioService.getPosition();
          if (i != -1) {
            bar.setProgress(i);
            s = TimeFormatter.format(i);
          } else {
            bar.setProgress(0);
            s = "0:00";
          }
          setCurrentTimeText(s);
          String str;
          i = this.audioService.getDuration();
          if (i != -1) {
            str = TimeFormatter.format(i);
          } else {
            str = "0:00";
          }
          setTotalTimeText(str);
          if (this.audioService.isPlaying()) {
            bar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          bar.setProgress(0);
        }
        // Only user drags seek, and only while the service holds this playlist. The label follows
        // any user drag.
        SeekBar.OnSeekBarChangeListener lsnr = new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              String formatted = TimeFormatter.format(progress);
              setCurrentTimeText(formatted);
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        };
        bar.setOnSeekBarChangeListener(lsnr);

        boolean isPlaying = this.audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
        return;
      }
      // With no service, or another playlist playing, the controls go to their idle state and the
      // time stops blinking.
      bar.setEnabled(false);
      bar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }

  }

  /**
   * True whenever the service's playlist isSameAs this screen's, whether it is playing, paused or
   * stopped. False without a service or a playlist.
   */
  private boolean isPlayingThisPlaylist()
  {
    boolean result = false;
    if (this.audioService != null) {
      Playlist requesting = this.playlist;
      if (requesting != null) {
        Playlist playing = this.audioService.getPlaylist();
        result = this.playlist.isSameAs(playing);
      }
    }
    return result;

  }

  /**
   * Shows pause while this playlist is playing and play otherwise, so one of the two is visible at
   * a time.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean needsPause = isPlaying && isPlayingThisPlaylist();
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (needsPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      if (needsPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * SEQUENTIAL resets the shuffle icon and uses the inactive tint. SHUFFLE keeps the icon and uses
   * the active tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    int fillColor = 0;
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          fillColor = inactiveIconColor;
          break;
        case SHUFFLE:
          fillColor = activeIconColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(fillColor, PorterDuff.Mode.SRC_IN);
    }

  }

  /**
   * ONE_TRACK swaps in the repeat-one icon. For ALL_TRACKS, the colorPrimary filter is replaced by
   * the SRC_IN tint applied after the switch, so both repeating modes end with the active color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    int fillColor = 0;
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch (repeatMode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          fillColor = inactiveIconColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          fillColor = activeIconColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
          view.setColorFilter(accentColor);
          fillColor = activeIconColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(fillColor, PorterDuff.Mode.SRC_IN);
    }

  }

  /**
   * Expands the refresh item's action view. If the menu is not built yet, it sets
   * startProgressWhenReady so that onCreateOptionsMenu does it.
   */
  private void showRefreshSpinner()
  {
    boolean startWhenReady;
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      startWhenReady = false;
    } else {
      startWhenReady = true;
    }
    this.startProgressWhenReady = startWhenReady;
  }

  private void hideRefreshSpinner()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.startProgressWhenReady = false;
  }

  private void setCurrentTimeText(String time)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(time);
    }

  }

  private void setTotalTimeText(String time)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(time);
    }

  }

  /**
   * Applies the mode to this screen's playlist, shuffling it on SHUFFLE, and then to the service's
   * playlist. That list is shuffled as well only when it is not the same playlist, or when this
   * screen has none. The mode is stored under PLAYLIST_MODE, and a non-empty message is shown as a
   * toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist playing = null;
    if (this.audioService != null) {
      playing = this.audioService.getPlaylist();
    }
    if (playing != null) {
      playing.shuffleMode = mode;
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null)) {
        if (!playing.isSameAs(this.playlist))
          playing.shuffle();
      } else if ((mode == Playlist.ShuffleMode.SHUFFLE) && (playing != null)) {
        playing.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences sharedPrefs = getPrefs();
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0))
      showToast(toastMessage);
  }

  /**
   * Sets the mode on the service and on the playlist, redraws the indicator, stores the mode under
   * REPEAT_MODE and shows a non-empty message as a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * The stored preference comes first. loadRepeatPref returns OFF when nothing is stored, so the
   * playlist and service fallbacks are reached only when it returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode playlistMode = loadRepeatPref();
    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.repeatMode;
      } else if (audioService != null) {
        playlistMode = audioService.getRepeatMode();
      } else {
        playlistMode = Playlist.RepeatMode.OFF;
      }
    }
    return playlistMode;
  }

  /**
   * loadShufflePref returns SEQUENTIAL when nothing is stored, so the fallbacks here are reached
   * only when it returns null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode playlistMode = loadShufflePref();
    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.shuffleMode;
      } else if (audioService != null) {
        playlistMode = audioService.getShuffleMode();
      } else {
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playlistMode;
  }

  /**
   * A named preferences file that holds the two modes. It is separate from getPreferences, which
   * keeps the list scroll state.
   */
  private SharedPreferences getPrefs()
  {
    String prefsName = "com.velvino.lguklaprojectoffln.AudioActivity";
    SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    return prefs;

  }

  private Playlist.RepeatMode loadRepeatPref() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode;
    if (prefs != null) {
      // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      mode = null;
    }
    return mode;
  }

  private Playlist.ShuffleMode loadShufflePref() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode mode;
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      mode = null;
    }
    return mode;
  }

  /**
   * Records the pending request and asks the user. OK opens the system write-settings screen for
   * this package with request code 50. Any other button, or a cancel, drops the request.
   */
  private void requestWriteSettings(int permissionCode, int itemIndex) {
    this.pendingPermissionCode = permissionCode;
    this.pendingItemIndex = itemIndex;
    String permissionExplanation = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {

        switch (i)
        {
          case Dialog.BUTTON_POSITIVE:
            Intent openPermissionsPane = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            Uri packageUri = Uri.parse("package:com.velvino.lguklaprojectoffln");
            openPermissionsPane.setData(packageUri);
            startActivityForResult(openPermissionsPane, 50);
            break;
          default:
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
            break;
        }
      }
    };
    this.showConfirmDialog(permissionExplanation, onClick, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        pendingPermissionCode = -1;
        pendingItemIndex = -1;

      }
    });
  }

  /**
   * Gives the manager, through its static shared slot, a playlist with this screen's id, modes and
   * owner, together with the resource array ids to fill it from. The manager is told to save after
   * expanding, and its PLAYLIST_EXPANDED broadcast hides the spinner shown here.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540168.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540168_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio540168/playlist_6";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Playlist sharedPlaylist = builder.build();
    Audio540168_PlaylistManager.setSharedPlaylist(sharedPlaylist);
    expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540168_track_files);
    expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540168_track_titles);
    expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540168_track_descriptions);
    expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540168_track_types);
    expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540168_playlist.json");
    expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    showRefreshSpinner();

  }

  private void restoreListScroll() {
    // These are the activity's own preferences.
    SharedPreferences savedState = Audio540168.this.getPreferences(Context.MODE_PRIVATE);
    if (savedState != null) {
      int scrollPos = savedState.getInt("listIndex", 0);
      if (Audio540168.this.layoutManager != null) {
        Audio540168.this.layoutManager.scrollToPosition(scrollPos);
      }
    }

  }

  /**
   * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and 0 is stored
   * instead.
   */
  private void saveListScroll() {
    if (Audio540168.this.layoutManager != null) {
      int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (scrollPos == -1) {
        scrollPos = 0;
      }
      SharedPreferences statePrefs = getPreferences(Context.MODE_PRIVATE);
      if (statePrefs != null) {
        SharedPreferences.Editor editor = statePrefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", scrollPos);
          if (playlist != null) {
            String stateKey = playlist.playerState.name();
            int currentTrack = playlist.getCurrentIndex();
            editor.putString("playerState", stateKey);
            editor.putInt("currentTrack", currentTrack);
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The playlist goes through the manager's static shared slot rather than the intent, so it is
   * set just before the SAVE request.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540168.PlaylistManager.action.SAVE", null, this, Audio540168_PlaylistManager.class);
    saveIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540168_playlist.json");
    Audio540168_PlaylistManager.setSharedPlaylist(playlist);
    startService(saveIntent);
  }

  // Hands the loaded playlist to the service, keeping the currently playing track selected.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.prepare();
        // Index reconciliation runs unless the service already holds newPlaylist itself.
        if (current != newPlaylist) {
          // A list the service holds that is not the same playlist is left alone, and newPlaylist
          // is not handed over.
          if (!current.isSameAs(newPlaylist)) {
            return;
          }
          // The old current index is kept if it still points at the service's current item;
          // otherwise the item is looked up in newPlaylist, first as an item, then by URI. For
          // example, if the old index points at "a.mp3" while the service plays "b.mp3", found at
          // 5, index 5 is set. An index outside newPlaylist's range is not applied.
          int index = current.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied from the service whenever it already held a playlist.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
   * the scroll. Pending auto-play runs only with a known service, under the same rule as in
   * onServiceConnected.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, playlist,  R.layout.audio_list_row_audio540168);
      recyclerView.setAdapter(newAdapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListScroll();
    if (playlist != null) {
      if (audioService != null) {
        if (autoPlayTrack >= 0) {
          Playlist playing = audioService.getPlaylist();
          boolean samePlaylist = playlist.isSameAs(playing);
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
        } else {
          if (!pendingAutoPlay) {
            return;
          }
          Playlist playing = audioService.getPlaylist();
          boolean samePlaylist = playlist.isSameAs(playing);
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
            playTrackAt(0);
          }
        }
        pendingAutoPlay = false;
      }
    }

  }

  /**
   * Selects the index, then starts playback only when the adapter has an item there and a service
   * is known. serviceBound can be false here while audioService is still set, after
   * onServiceDisconnected; the play intent is then used to bind again.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(index);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoResume(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Makes the next setTrackTitle look the title view up again.
      trackTitleView = null;
      if (!serviceBound) {
        bindingInProgress = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private void resetProgressViews() {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Ends the paused blink; the time view, once looked up, is left visible.
   */
  private void stopBlinking() {
    if (this.blinkTimer != null && this.currentTimeView != null) {
      this.blinkTimer.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }

  }

  /**
   * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's shared
   * playlist, NOT_LOADED starts an expand from resources, SAVED changes nothing, and ERROR with
   * ERROR_EXPANDING hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean playing;
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      Playlist newPlaylist;
      if ("com.velvino.lguklaprojectoffln.Audio540168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // playing marks a service that is idle or already on this playlist. Such a service is
        // given the new list once it is installed.
        playing = false;
        if (audioService != null) {
          Playlist playingList = audioService.getPlaylist();
          if ((playingList == null) || (playingList.isSameAs(playlist))) {
            playing = true;
          }
        }
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        newPlaylist = Audio540168_PlaylistManager.getSharedPlaylist();
        if (newPlaylist != null) {
          // The stored modes override whatever the loaded list carries.
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A loaded list is saved back at once.
          savePlaylist();
          // playing is true only when audioService was non-null above.
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.velvino.lguklaprojectoffln.Audio540168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.velvino.lguklaprojectoffln.Audio540168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        playing = false;
        if (audioService != null) {
          Playlist playingList = audioService.getPlaylist();
          if ((playingList == null) || (playingList.isSameAs(playlist))) {
            playing = true;
          }
        }
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        newPlaylist = Audio540168_PlaylistManager.getSharedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshSpinner();
      } else if (!"com.velvino.lguklaprojectoffln.Audio540168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.velvino.lguklaprojectoffln.Audio540168.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // An unknown status name makes valueOf throw.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action);
      }
    }

  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Ignores every broadcast unless the service holds this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String track;
      AudioService.PlaybackState state;
      RecyclerView.Adapter adapter;
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
        intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
        // A missing or unknown state name makes valueOf throw.
        state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Preparing shows the service's title, shows pause early, resets progress and stops the
          // blink.
          case Preparing:
            if (audioService != null) {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Stopped blanks a real title but keeps the no_track placeholder.
          case Stopped:
            resetProgressViews();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Playing refreshes everything through updateSeekBar, which also restarts
          // progressUpdater.
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          // Paused shows play and starts the blinking time.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          default:
            break;
        }
        // The rows are redrawn after every state change.
        adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position defaults to 0 when the extra is absent.
          int pos = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
      } else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        track = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes the no_track placeholder. While the service is stopped and
        // a real title is shown, new text is replaced by an empty title. For example, stopped with
        // statusText "Song" and broadcast "Song 2" gives "".
        if (track != null && track.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                  && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            track = "";
          }
        } else {
          track = getString(R.string.no_track);
        }
        setTrackTitle(track);
      } else if (!"com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)
              && "com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
        // ERROR shows its message as the title. TRACK_CHANGED matches neither branch.
        String message = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Reconciles the cache records with the files on disk and with playback, working through the
   * activity field in the background. It returns whether anything changed, so onPostExecute
   * redraws the rows only then.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object>
  {

    Audio540168 activity;

    @Override
    protected final Object doInBackground(Object[] object) {
      boolean needSync = false;

      Playlist playlist = activity.playlist;
      if (playlist != null && activity.audioCacheService != null) {
        boolean cacheAllowed = NetworkState.canUseCache();
        boolean downloadAllowed = NetworkState.canDownload();

        // With a service: complete records whose file is gone become incomplete; DOWNLOADED
        // records become complete or NONE by the file check; QUEUED ones restart when downloads
        // are allowed; PLAYING or STREAMING records of other tracks become STOPPED; and the
        // service's current track gets STREAMING, PLAYING or PAUSED.
        if (activity.audioService != null) {
          boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service holds another list, the match is AudioItem.empty() and isPlaylist is
          // false, so no row is given a playback state.
          AudioItem match = isPlaylist ? activity.audioService.getCurrentItem()
                  : AudioItem.empty();
          int count = activity.playlist.size();

          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            String url = item.uri;
            boolean matchesPlaying = item.matches(match);

            if (activity.audioCacheService.hasItem(url)) {
              CacheItem existing = activity.audioCacheService.getCacheItem(url);
              if (existing.complete) {
                // A record counts as cached only if caching is allowed and the file exists.
                boolean cached = cacheAllowed && activity.isCached(url);
                if (!cached) {
                  activity.audioCacheService.setItemComplete(url, false);
                  needSync = true;
                }
              } else if (existing.state == CacheItem.CacheState.DOWNLOADED) {
                boolean cached = cacheAllowed && activity.isCached(url);
                if (cached) {
                  activity.audioCacheService.setItemComplete(url, true);
                } else {
                  activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                }
                needSync = true;
              }
              CacheItem.CacheState state = existing.state;
              if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.downloadFile(item.uri);
                }
              } else if ((state == CacheItem.CacheState.PLAYING
                      || state == CacheItem.CacheState.STREAMING) && (!isPlaylist || !matchesPlaying)) {
                activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                needSync = true;
              }
            }

            if (isPlaylist && matchesPlaying) {
              CacheItem.CacheState desiredState;
              if (activity.audioService.isPlaying()) {
                desiredState = activity.audioService.isStreaming()
                        ? CacheItem.CacheState.STREAMING
                        : CacheItem.CacheState.PLAYING;
              } else {
                // A stopped service leaves the current track's record unchanged.
                if (!activity.audioService.isPaused()) {
                  continue;
                }
                desiredState = CacheItem.CacheState.PAUSED;
              }
              activity.audioCacheService.setItemState(url, desiredState);
              needSync = true;
            }
          }
        } else {
          // Without a service only the completeness check runs.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String url = item.uri;
            if (activity.audioCacheService.hasItem(url)) {
              CacheItem existing = activity.audioCacheService.getCacheItem(url);
              if (existing.complete) {
                boolean cached = cacheAllowed && activity.isCached(url);
                if (cached) {
                  continue;
                }
                activity.audioCacheService.setItemComplete(url, false);
              } else {
                if (existing.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                boolean cached = cacheAllowed && activity.isCached(url);
                if (cached) {
                  activity.audioCacheService.setItemComplete(url, true);
                } else {
                  activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                }
              }
              needSync = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return needSync;
    }

    @Override
    protected final void onPostExecute(Object object) {
      if (isCancelled()) {
        return;
      }
      if (object instanceof Boolean && (Boolean) object) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

}
