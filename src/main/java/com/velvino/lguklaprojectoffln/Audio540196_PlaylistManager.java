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

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Each status
 * change is also written to shared preferences, so other components can read it through readStatus
 * without binding.
 */
public class Audio540196_PlaylistManager
extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Static, so the result outlives this service instance. A successful LOAD or EXPAND replaces it
   * before its broadcast is sent.
   */
  private static Playlist loadedPlaylist;
  /**
   * Volatile because onDestroy reads it on the main thread while the worker thread may be writing
   * it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio540196_PlaylistManager()
  {
    super("Audio540196_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.action.LOAD", null, paramContext, Audio540196_PlaylistManager.class);
    localIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns the age check in loadPlaylist off. The one-day default in
    // onHandleIntent only applies when this extra is missing.
    localIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    PlaylistStatus localPlaylistStatus;
    // Kept in a field before open so that CANCEL in onStartCommand and onDestroy can mark it
    // cancelled while it runs.
    this.loader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (null != this.loader)
    {
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        // If open was cancelled, this returns null and leaves the caller's LOADING status in
        // place. If it reported an error, the status becomes ERROR_LOADING.
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Age of the file. With a max age of 86400000 and a timestamp 90000000 ms ago, the age
          // is above the limit, so the file is STALE and is never parsed.
          long l2 = l1 - this.loader.timestamp;
          // a positive maximum age rejects files that are too old or dated in the future
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only from the two catch blocks.
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    // The preferences file name is the action prefix without its trailing dot. It must match the
    // name used in putStatus. valueOf throws if the stored text is not a PlaylistStatus name.
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(getActionPrefix().substring(0, -1 + getActionPrefix().length()), 0);
    if ((null != localSharedPreferences) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.";
  }
  
  static void setLoadedPlaylist(Playlist paramPlaylist)
  {
    loadedPlaylist = paramPlaylist;
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    // EXPANDING counts as both loading and saving.
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null or empty file name or a missing playlist falls through to ERROR_SAVING. A null file
    // name is then left out of the error broadcast.
    if ((null != paramPlaylist) && (null != paramString) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the field while status is SAVING, so onDestroy does not cancel this save.
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (null == this.loader)
        return;
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * The field feeds the STATUS extras of later broadcasts, so set the status before broadcasting.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    putStatus("STATUS", paramPlaylistStatus);
  }
  
  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    String str2 = paramString;
    String str3 = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.";
    String str4 = "FILENAME";
    localIntent.putExtra(str3 + str4, str2);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private void putStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    String str2 = getActionPrefix().substring(0, -1 + getActionPrefix().length());
    SharedPreferences localSharedPreferences = getSharedPreferences(str2, 0);
    if (null != localSharedPreferences)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (null != localEditor)
      {
        String str3 = paramString;
        String str4 = paramPlaylistStatus.name();
        localEditor.putString(str3, str4);
        // commit writes synchronously, so a readStatus right after this sees the new value.
        localEditor.commit();
      }
    }
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS", this.status.name());
    if (null != paramString1)
      localIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", paramString1);
    if (null != paramString2)
      localIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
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
    // A running save is left alone. A pending or running load or expansion is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (null != this.loader) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((null != this.expander) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (null == paramIntent)
      return;
    String str1 = paramIntent.getAction();
    if ("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.action.LOAD".equals(str1))
    {
      // LOADING is persisted even when the file name then turns out to be missing.
      setStatus(PlaylistStatus.LOADING);
      String str2 = paramIntent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME");
      // without an explicit maximum age a loaded file is considered fresh for one day
      long l = paramIntent.getLongExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((null == str2) || ("".equals(str2)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str2, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(str2, l);
      // CANCEL can arrive on the main thread while loading. A cancel then wins over a loaded
      // result, and loadedPlaylist keeps its old value.
      if ((this.cancelled) || ((null != this.loader) && (this.loader.isCancelled())) || ((null != this.expander) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str2, null);
        return;
      }
      if (null != localPlaylist)
      {
        Intent localIntent1 = new Intent();
        localIntent1.setAction("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent1.addCategory("android.intent.category.DEFAULT");
        loadedPlaylist = localPlaylist;
        AudioService.onPlaylistLoaded(localPlaylist);
        localIntent1.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", str2);
        localIntent1.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
        this.broadcastManager.sendBroadcast(localIntent1);
        return;
      }
      Intent localIntent2 = new Intent();
      localIntent2.setAction("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntent2.addCategory("android.intent.category.DEFAULT");
      // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
      localIntent2.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS", this.status.name());
      localIntent2.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", str2);
      this.broadcastManager.sendBroadcast(localIntent2);
      return;
    }
    if ("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.action.EXPAND".equals(str1))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist1 = loadedPlaylist;
      if (null == localPlaylist1)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String str3 = localPlaylist1.id;
      // All four resource ids default to 0, which is not a valid resource id. getStringArray then
      // throws, so callers must supply every one.
      int i = paramIntent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", 0);
      int j = paramIntent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", 0);
      int k = paramIntent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int m = paramIntent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str4 = paramIntent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME");
      // A null file name passes this check. The save then fails in savePlaylist with ERROR_SAVING.
      boolean bool = (!"".equals(str4)) && (paramIntent.getBooleanExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      Playlist localPlaylist2 = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist1.id);
        return;
      }
      else
      {
        Resources localResources = getResources();
        if (null != localResources)
        {
          // The expanded playlist keeps the id and name of the loaded one. The next lines copy the
          // rest of its metadata.
          this.expander = new Playlist.PlaylistBuilder(localPlaylist1.id, localPlaylist1.name);
          String[] arrayOfString1 = localResources.getStringArray(i);
          String[] arrayOfString2 = localResources.getStringArray(j);
          String[] arrayOfString3 = localResources.getStringArray(k);
          String[] arrayOfString4 = localResources.getStringArray(m);
          Playlist.PlaylistBuilder localPlaylistExpander = this.expander;
          localPlaylistExpander.description = localPlaylist1.description;
          localPlaylistExpander.category = localPlaylist1.category;
          localPlaylistExpander.author = localPlaylist1.author;
          localPlaylistExpander.imageUrl = localPlaylist1.imageUrl;
          // Arrays go in order: files, titles, descriptions, track types.
          localPlaylist2 = localPlaylistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
        }
      }
      if ((null != this.expander) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str3);
        return;
      }
      if (null != localPlaylist2)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localPlaylist1);
        Intent localIntent3 = new Intent();
        localIntent3.setAction("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        localIntent3.addCategory("android.intent.category.DEFAULT");
        // Replaced before the broadcast so receivers calling getLoadedPlaylist get the expanded
        // playlist.
        loadedPlaylist = localPlaylist2;
        localIntent3.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
        this.broadcastManager.sendBroadcast(localIntent3);
        // The save runs after PLAYLIST_EXPANDED is sent, so the status moves on to SAVING and then
        // SAVED or ERROR_SAVING.
        if (bool)
          savePlaylist(localPlaylist2, str4);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str3);
      }
      return;
    }
    if ("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.action.SAVE".equals(str1))
    {
      setStatus(PlaylistStatus.SAVING);
      // With no loaded playlist this ends in ERROR_SAVING.
      savePlaylist(loadedPlaylist, paramIntent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME"));
    }
    // the CANCEL action is handled in onStartCommand
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Runs on the main thread as soon as the intent arrives, not after earlier queued work, so the
    // running task sees the flags at once. The CANCEL intent is still passed to super and matches
    // no action in onHandleIntent.
    if ((null != paramIntent) && ("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // Per instance: a new service instance starts uncancelled.
      this.cancelled = true;
      if (null != this.loader)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (null != this.expander)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

}
