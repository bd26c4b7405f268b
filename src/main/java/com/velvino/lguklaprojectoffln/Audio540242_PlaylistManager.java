/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread. Each outcome goes
 * out as a local broadcast, and a status is persisted in shared preferences so the static helpers
 * can report progress without a service instance. Load stores its result in the static
 * currentPlaylist. Expand and save both read that field, so they need an earlier load or
 * setCurrentPlaylist. ACTION_CANCEL is handled in onStartCommand on the main thread: it sets flags
 * that the worker checks after loading or building, then stops the service, and onDestroy cancels
 * any pending work too.
 */
package com.velvino.lguklaprojectoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540242_PlaylistManager extends IntentService {
public Audio540242_PlaylistManager() {
super("Audio540242_PlaylistManager");
}


/**
 * Process-wide and shared across service instances; replaced only by a successful load or expand,
 * and read by the expand and save branches.
 */
private static Playlist currentPlaylist;

static Playlist getCurrentPlaylist() {
return currentPlaylist;
}

static void setCurrentPlaylist(Playlist playlist) {
currentPlaylist = playlist;
}

/**
 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
 * onHandleIntent uses them on the worker thread.
 */
private volatile Playlist.PlaylistLoader playlistFileLoader;
private volatile Playlist.PlaylistBuilder playlistExpander;

/**
 * Set to true by a cancel intent and checked by the load and expand branches; no shown code sets
 * it back to false.
 */
private volatile boolean cancelRequested;
/**
 * In-memory copy of the status that setStatus also persists; broadcastError and the not-loaded
 * broadcast report its name.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

private android.support.v4.content.LocalBroadcastManager localBroadcastManager;


private static final String PREFS = "com.velvino.lguklaprojectoffln.Audio540242.PlaylistManager";
private static final String STATUS = "STATUS";




public static String getActionPrefix() {
return PACKAGE_PREFIX;
}


/**
 * Prefixes only the action and broadcast names; the extras below use their own prefix, and
 * ERROR_EXTRA_FILENAME and EXTRA_FILENAME resolve to the same key string.
 */
private static final String PACKAGE_PREFIX = "com.velvino.lguklaprojectoffln.Audio540242.PlaylistManager.";

public static final String ACTION_LOAD   = PACKAGE_PREFIX + "action.LOAD";
public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
public static final String ACTION_SAVE   = PACKAGE_PREFIX + "action.SAVE";
public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

public static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
public static final String BROADCAST_PLAYLIST_LOADED       = BROADCAST_PREFIX + "PLAYLIST_LOADED";
public static final String BROADCAST_PLAYLIST_NOT_LOADED   = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
public static final String BROADCAST_PLAYLIST_EXPANDED     = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
public static final String BROADCAST_PLAYLIST_SAVED        = BROADCAST_PREFIX + "PLAYLIST_SAVED";
public static final String BROADCAST_ERROR                 = BROADCAST_PREFIX + "ERROR";

public static final String ERROR_EXTRA_STATUS                       = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS";
public static final String ERROR_EXTRA_FILENAME                     = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME";
public static final String ERROR_EXTRA_PLAYLIST_ID                  = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID";

public static final String EXTRA_FILENAME                           = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME";
public static final String EXTRA_MAX_AGE_MILLISECS                  = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
public static final String EXTRA_SAVE_AFTER_EXPANDING               = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
public static final String EXTRA_PLAYLIST_ID                        = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID";
public static final String EXTRA_FILES_RES_ID                       = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID";
public static final String EXTRA_TITLES_RES_ID                      = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID";
public static final String EXTRA_DESCRIPTIONS_RES_ID                = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
public static final String EXTRA_TRACK_TYPES_RES_ID                 = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";


/**
 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; used as the max age when a load intent carries no
 * EXTRA_MAX_AGE_MILLISECS.
 */
public static final long MAX_AGE_FOR_UPDATE_MILLISECS = 86400000L;    // 1 day



static Intent createLoadIntent(Context context, String filename) {
Intent i = new Intent(ACTION_LOAD, null, context, Audio540242_PlaylistManager.class);
i.putExtra(EXTRA_FILENAME, filename);
// A max age of 0 makes loadPlaylist accept the file whatever its age.
i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
return i;
}


/**
 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not an enum constant
 * makes valueOf throw IllegalArgumentException.
 */
static PlaylistStatus readStatus(ContextWrapper context) {
PlaylistStatus result = PlaylistStatus.UNKNOWN;
SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
if (prefs != null && prefs.contains(STATUS)) {
String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
result = PlaylistStatus.valueOf(statusName);
}
return result;
}



/**
 * Writes the field and the preferences together, so the static is… helpers in other components see
 * every transition.
 */
private void setStatus(PlaylistStatus newStatus) {
status = newStatus;
saveStatus(STATUS, newStatus);
}

/**
 * These helpers read the persisted value rather than the field, so any ContextWrapper can call
 * them while the service runs or after it stops.
 */
static boolean isExpanding(ContextWrapper context) {
return (readStatus(context) == PlaylistStatus.EXPANDING);
}

static boolean isLoadingOrExpanding(ContextWrapper context) {
PlaylistStatus status = readStatus(context);
return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
}

static boolean isSavingOrExpanding(ContextWrapper context) {
PlaylistStatus status = readStatus(context);
return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
}


private void broadcastError(String filename, String playlistId) {
Intent broadcastIntent = new Intent();
broadcastIntent.setAction(BROADCAST_ERROR);
broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
// The status name tells receivers which failure or cancel happened; filename and id are added only
// when known.
broadcastIntent.putExtra(ERROR_EXTRA_STATUS, status.name());
if (filename != null) {
broadcastIntent.putExtra(ERROR_EXTRA_FILENAME, filename);
}
if (playlistId != null) {
broadcastIntent.putExtra(ERROR_EXTRA_PLAYLIST_ID, playlistId);
}

localBroadcastManager.sendBroadcast(broadcastIntent);
}


/**
 * Returns null when the file is missing, unreadable or stale, or when the loader reports cancelled
 * or failed. A cancel leaves the status as the caller set it; a failure gives ERROR_LOADING.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillis) {
Playlist result = null;
playlistFileLoader = new Playlist.PlaylistLoader();

if (playlistFileLoader != null) {
try {
// Taken before the load so the file's timestamp is compared with the moment loading started.
long now = System.currentTimeMillis();
playlistFileLoader.load(this, filename);
if (!playlistFileLoader.isCancelled() && !playlistFileLoader.hasFailed()) {
// maxAgeMillisが0以下ならファイルの古さは問わない
long fileAge = (now - playlistFileLoader.timestamp);
// Example: maxAgeMillis 86,400,000 and a file 2 h old give fileAge 7,200,000, so it is FRESH; a
// timestamp in the future gives a negative age and counts as STALE.
if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
result = playlistFileLoader.getPlaylist(this);

setStatus(PlaylistStatus.FRESH);
} else {
setStatus(PlaylistStatus.STALE);
}
} else if (playlistFileLoader.hasFailed()) {
setStatus(PlaylistStatus.ERROR_LOADING);
}

} catch (FileNotFoundException fe) {
setStatus(PlaylistStatus.NOT_FOUND);

} catch (IOException ie) {
ie.printStackTrace();
setStatus(PlaylistStatus.ERROR_LOADING);
}
}

return result;
}
private void broadcastPlaylistSaved(String filename) {
Intent broadcastIntent = new Intent();
broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
broadcastIntent.putExtra(EXTRA_FILENAME, filename);

localBroadcastManager.sendBroadcast(broadcastIntent);
}

private void savePlaylist(Playlist playlist, String filename) {
if (playlist != null && filename != null && !"".equals(filename)) {
// Setting SAVING first makes onDestroy leave playlistFileLoader alone while the write is in
// progress.
setStatus(PlaylistStatus.SAVING);
// The loader wraps the playlist so its save routine can be reused, and it replaces any loader left
// over from an earlier load.
playlistFileLoader = new Playlist.PlaylistLoader(playlist);

if (playlistFileLoader == null) {
return;
}

try {
playlistFileLoader.save(this, filename);
setStatus(PlaylistStatus.SAVED);
broadcastPlaylistSaved(filename);
return;

} catch (IOException e) {
e.printStackTrace();
}
}

// Reached for a null playlist, a null or empty filename, or an IOException.
setStatus(PlaylistStatus.ERROR_SAVING);
broadcastError(filename, null);
}


private void saveStatus(String key, PlaylistStatus status) {
SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
if (prefs != null) {
SharedPreferences.Editor editor = prefs.edit();
if (editor != null) {
editor.putString(key, status.name());
// commit writes synchronously, blocking the calling thread until the value is stored.
editor.commit();
}
}
}


@Override
public void onCreate() {
super.onCreate();
// Created before any intent is handled, so every branch of onHandleIntent can broadcast; these
// broadcasts reach only receivers in this process.
localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
// 保存中でなければ読み込み処理を中断する
if (status != PlaylistStatus.SAVING) {
if (playlistFileLoader != null) {
if (playlistFileLoader.isPending() || playlistFileLoader.isRunning()) {
playlistFileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
}
}
}

// The expander is cancelled whatever the status, unlike the loader above.
if (playlistExpander != null) {
if (playlistExpander.isPending() || playlistExpander.isRunning()) {
playlistExpander.cancel();
}
}

super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent) {
// IntentService can pass a null intent, which is ignored here.
if (intent == null) {
return;
}

final String action = intent.getAction();
if (ACTION_LOAD.equals(action)) {
// Persisted before the file is read so isLoadingOrExpanding is true for the whole load.
setStatus(PlaylistStatus.LOADING);
final String filename = intent.getStringExtra(EXTRA_FILENAME);
final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_FOR_UPDATE_MILLISECS);

if (filename != null && !"".equals(filename)) {
Playlist playlist = loadPlaylist(filename, maxAge);

// A cancel that arrives during the load discards even a successfully loaded playlist and replaces
// the status loadPlaylist set with CANCELLED_LOADING.
if (cancelRequested || (playlistFileLoader != null && playlistFileLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
setStatus(PlaylistStatus.CANCELLED_LOADING);
broadcastError(filename, null);
return;
}


if (playlist != null) {
Intent broadcastIntent = new Intent();

if (playlist != null) {
broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

// Stored before AudioService and receivers are notified so they can read it through
// getCurrentPlaylist.
currentPlaylist = playlist;
AudioService.onPlaylistLoaded(playlist);
broadcastIntent.putExtra(EXTRA_FILENAME, filename);
broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);


localBroadcastManager.sendBroadcast(broadcastIntent);
}

} else {
Intent broadcastIntent = new Intent();

broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

// Lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
broadcastIntent.putExtra(ERROR_EXTRA_STATUS, status.name());
broadcastIntent.putExtra(ERROR_EXTRA_FILENAME, filename);


localBroadcastManager.sendBroadcast(broadcastIntent);
return;
}

} else {
// A missing or empty filename ends here without touching the file system.
setStatus(PlaylistStatus.ERROR_LOADING);
broadcastError(filename, null);
}

} else if (ACTION_EXPAND.equals(action)) {
setStatus(PlaylistStatus.EXPANDING);

// プレイリストオブジェクトの展開
Playlist originalPlaylist = currentPlaylist;
if (originalPlaylist == null) {
setStatus(PlaylistStatus.ERROR_EXPANDING);
broadcastError(null, null);
return;
}

String playlistId = originalPlaylist.id;
// Resource ids default to 0 when the extra is absent; the four arrays are passed to addTracks as
// parallel arrays.
int files_res = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
int titles_res = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
int descriptions_res = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
int trackTypes_res = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
String filename = intent.getStringExtra(EXTRA_FILENAME);
// A missing filename passes this check; savePlaylist then rejects it with ERROR_SAVING.
boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

Playlist playlist = null;

if (cancelRequested) {
setStatus(PlaylistStatus.CANCELLED_EXPANDING);
broadcastError(null, originalPlaylist.id);
return;
} else if (originalPlaylist != null) {
Resources resources = this.getResources();
if (resources != null) {
// The builder keeps the original id and name; description, author and image URL are copied below
// before the tracks are added.
playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
if (playlistExpander != null) {
String[] items = resources.getStringArray(files_res);
String[] titles = resources.getStringArray(titles_res);
String[] descriptions = resources.getStringArray(descriptions_res);
String[] types = resources.getStringArray(trackTypes_res);

playlistExpander.description = originalPlaylist.description;
playlistExpander.author = originalPlaylist.author;
playlistExpander.imageUrl = originalPlaylist.imageUrl;

playlist = playlistExpander
.addTracks(items, titles, descriptions, types)
.build();

}
}
}


// Catches a cancel issued from the main thread while the builder was running; the built playlist
// is then dropped.
if (playlistExpander != null && playlistExpander.isCancelled()) {
setStatus(PlaylistStatus.CANCELLED_EXPANDING);
broadcastError(null, playlistId);
return;
}


// BroadCast
if (playlist != null) {
setStatus(PlaylistStatus.EXPANDED);

// AudioService receives the original playlist, and currentPlaylist is replaced by the expanded one
// only afterwards.
AudioService.onPlaylistExpanded(originalPlaylist);

if (playlist != null) {
Intent broadcastIntent = new Intent();

broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

currentPlaylist = playlist;
broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

localBroadcastManager.sendBroadcast(broadcastIntent);
}

// The save runs after the expanded broadcast, so the status goes EXPANDED, then SAVING, then SAVED
// or ERROR_SAVING.
if (saveAfterExpanding) {
savePlaylist(playlist, filename);
}

} else {
setStatus(PlaylistStatus.ERROR_EXPANDING);
broadcastError(null, playlistId);
return;
}


} else if (ACTION_SAVE.equals(action)) {
setStatus(PlaylistStatus.SAVING);
// A null currentPlaylist leads savePlaylist to report ERROR_SAVING.
savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

} else if (ACTION_CANCEL.equals(action)) {
// キャンセルはonStartCommandで処理する
}
}


@Override
public int onStartCommand(Intent intent, int flags, int startId) {
// 実行中の処理をキャンセルしてサービスを停止する
if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
// Handled here because IntentService queues intents for onHandleIntent one at a time, so a cancel
// would otherwise wait behind the work it is meant to stop.
cancelRequested = true;

if (playlistFileLoader != null) {
playlistFileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
}

if (playlistExpander != null) {
playlistExpander.cancel();
}

// stopSelf leads to onDestroy, which repeats the cancellation; the intent is still passed to super
// and reaches the empty CANCEL branch of onHandleIntent.
stopSelf();
}

return super.onStartCommand(intent,  flags,  startId);
}


}
