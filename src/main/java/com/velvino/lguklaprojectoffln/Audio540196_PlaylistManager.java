/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every state change goes through setStatus,
 * which keeps the volatile status field and a SharedPreferences copy in step, so readStatus and
 * the isLoading, isSaving and isExpanding helpers can check progress from outside the service. A
 * LOAD keeps its result in the static loadedPlaylist and tells AudioService about it. An EXPAND
 * rebuilds that stored playlist with tracks taken from string-array resources and can then save
 * it. A CANCEL intent is handled in onStartCommand, ahead of the queued work, where it flags the
 * running loader or builder so the worker reports a cancelled status.
 */
package com.velvino.lguklaprojectoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540196_PlaylistManager
extends IntentService
{
  /**
   * Set in onCreate and used by every broadcast method, so no broadcast can be sent before
   * onCreate has run.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Only a CANCEL in onStartCommand sets this, and nothing clears it. Once it is set, any later
   * LOAD or EXPAND handled by this instance ends with a cancelled status.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because the worker thread writes these fields while onStartCommand and onDestroy read
   * and cancel them on the main thread.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Static, so it outlives the service instance. LOAD and EXPAND write it; EXPAND, SAVE and
   * getLoadedPlaylist read it.
   */
  private static Playlist loadedPlaylist;
  /**
   * In-memory copy of the status. broadcastError and the PLAYLIST_NOT_LOADED broadcast send its
   * name as the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio540196_PlaylistManager()
  {
    super("Audio540196_PlaylistManager");
  }
  
  /**
   * The maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
   * accepted. The filename is not checked here; a null or empty value leads to ERROR_LOADING in
   * onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.action.LOAD", null, context, Audio540196_PlaylistManager.class);
    intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns a playlist only when the status ends up FRESH. In every other case it returns null and
   * the status records why: STALE, NOT_FOUND or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    PlaylistStatus errorStatus;
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (null != this.loader)
    {
      try
      {
        // The time is taken before the file is read, so a slow read does not add to the computed
        // age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        // If open was cancelled, this returns null and leaves the caller's LOADING status in
        // place. If it reported an error, the status becomes ERROR_LOADING.
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // For example, with now = 100000 and timestamp = 40000 the age is 60000. That passes the
          // default maximum of 86400000, but with a maximum of 50000 the status becomes STALE.
          long ageMillis = now - this.loader.timestamp;
          // a positive maximum age rejects files that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws if the stored string
   * is not the name of a constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, -1 + getActionPrefix().length()), Context.MODE_PRIVATE);
    if ((null != prefs) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }
  
  /**
   * readStatus and putStatus name the preferences file after this string with its final dot
   * removed. Changing the string moves the status to a different file, and the value already
   * stored is lost.
   */
  public static String getActionPrefix()
  {
    return "com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.";
  }
  
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here as well.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * EXPANDING counts as saving too, since an expand can end with a save.
   */
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * A null playlist, or a null or empty filename, skips the save and goes straight to ERROR_SAVING
   * plus an error broadcast. An IOException during the save leads to the same result after the
   * stack trace is printed.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((null != playlist) && (null != filename) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (null == this.loader)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * The field and the preferences are both updated here. Callers must call this before
   * broadcastError, because that method reads the field.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    putStatus("STATUS", newStatus);
  }
  
  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * commit writes synchronously, so once this returns, readStatus in another component sees the
   * new value.
   */
  private void putStatus(String key, PlaylistStatus status)
  {
    String prefsName = getActionPrefix().substring(0, -1 + getActionPrefix().length());
    SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    if (null != prefs)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (null != editor)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * A null filename or playlistId is left out of the intent instead of being sent as an extra.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS", this.status.name());
    if (null != filename)
      intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
    if (null != playlistId)
      intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save that is already running is never interrupted. Otherwise a pending or running loader
    // is marked CANCELLED, and a busy builder is cancelled, before the service goes away.
    if ((this.status != PlaylistStatus.SAVING) && (null != this.loader) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((null != this.expander) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService can hand a null intent here, for example after the service is restarted.
    if (null == intent)
      return;
    String action = intent.getAction();
    if ("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.action.LOAD".equals(action))
    {
      // Setting LOADING first makes isLoading return true for the whole read.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME");
      // without an explicit maximum age a loaded file is considered fresh for one day
      long maxAgeMillis = intent.getLongExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((null == filename) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // Cancellation is checked before the result, so even a playlist that loaded successfully is
      // discarded once a cancel has arrived.
      if ((this.cancelled) || ((null != this.loader) && (this.loader.isCancelled())) || ((null != this.expander) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (null != playlist)
      {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        // Stored before AudioService is notified and the broadcast goes out, so receivers that
        // call getLoadedPlaylist already see it.
        loadedPlaylist = playlist;
        AudioService.onPlaylistLoaded(playlist);
        broadcastIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
      broadcastIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS", this.status.name());
      broadcastIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(broadcastIntent);
      return;
    }
    if ("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND depends on an earlier LOAD or setLoadedPlaylist in this process; without one it
      // fails with ERROR_EXPANDING.
      Playlist playlist = loadedPlaylist;
      if (null == playlist)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      // Each id defaults to 0 when the extra is missing and is then passed to getStringArray
      // below.
      int filesResId = intent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME");
      // A missing filename makes the empty-string check pass, so only the flag decides.
      // savePlaylist then rejects the null filename with ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      Playlist expandedPlaylist = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (null != resources)
        {
          // The builder is kept in a field so that onStartCommand and onDestroy can cancel it
          // while tracks are being added.
          this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
          String[] files = resources.getStringArray(filesResId);
          String[] titles = resources.getStringArray(titlesResId);
          String[] descriptions = resources.getStringArray(descriptionsResId);
          String[] trackTypes = resources.getStringArray(trackTypesResId);
          Playlist.PlaylistBuilder builder = this.expander;
          builder.description = playlist.description;
          builder.category = playlist.category;
          builder.author = playlist.author;
          builder.imageUrl = playlist.imageUrl;
          expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
        }
      }
      // Checked after build, so a cancel that arrives during the build discards the result.
      if ((null != this.expander) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (null != expandedPlaylist)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the playlist as it was loaded. loadedPlaylist is replaced by the
        // expanded one only afterwards.
        AudioService.onPlaylistExpanded(playlist);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        loadedPlaylist = expandedPlaylist;
        broadcastIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        this.broadcastManager.sendBroadcast(broadcastIntent);
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, filename);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again itself. If no playlist has been loaded, it reports
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(loadedPlaylist, intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME"));
    }
    // the CANCEL action is handled in onStartCommand
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread, so it can flag the loader and builder while the worker is
    // still busy with an earlier intent.
    if ((null != intent) && ("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (null != this.loader)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (null != this.expander)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued here, but onHandleIntent matches no action for it and does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }

}
