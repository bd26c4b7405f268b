/*
 * Keeps one in-memory AudioCacheMap for the current cache file and has other services load, save,
 * update and download for it, talking to them through in-app local broadcasts. Requests arrive as
 * onStartCommand actions or as calls on the bound instance. Each download requestDownload starts
 * raises a foreground counter and adds its key to pendingDownloads, and the DOWNLOADED, CANCELLED
 * or ERROR reply lowers them again. Status changes stamp lastChangeTime, and the map is saved when
 * that time passes lastSaveTime and the counter falls to zero, on destroy, or on request. Maps are
 * shared by name through a static registry, and loadingCache and savingCache track the one load
 * and one save that replies are matched against.
 */
package com.velvino.lguklaprojectoffln;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheRequest {

    /**
     * Null until the first registerCache call with a non-empty name, so findCache returns null
     * before that; static, so it outlives any one service instance.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * Ignores a null or empty name. A non-null cache replaces any map already under that name, and
     * a null cache removes the entry, so registerCache(name, null) unregisters.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cachesByName != null) {
                if (cache != null) {
                    cachesByName.put(filename, cache);
                } else {
                    cachesByName.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * is not registered.
     */
    public static AudioCacheMap findCache(String name) {
        if ((name != null) && (name.length() > 0) && (cachesByName != null)) {
            return cachesByName.get(name);
        }
        return null;
    }

    /**
     * Reads a flag stored as "notfound_" plus the file name in this service's private preferences,
     * false when absent; requestMergeAndDelete uses it to skip names the loader could not find.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Only ever writes true and this class never clears it, so once a name is marked,
     * requestMergeAndDelete skips it for good; apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder built around this instance, through which they reach
        // the public methods below.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again later.
        return true;
    }

    /**
     * The size passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Shared by every map the service creates or adopts: a successful delete becomes a DELETED
     * broadcast, a failed one an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteResultListener deleteCallback = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built at field initialisation, before onCreate; onCreate attaches statusCallback and
     * replaces the map if it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);

    /**
     * When non-null it also hears every status change, after the broadcast has gone out.
     */
    private CacheRequest.StatusListener externalListener;

    /**
     * Attached to the current map; stamping lastChangeTime on every change is what makes
     * hasUnsavedChanges true, so the map gets saved later.
     */
    private CacheRequest.StatusListener statusCallback = new CacheRequest.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState state) {

            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(filename, state);

            if (externalListener != null) {
                externalListener.onStatusChanged(filename, state);
            }
        }
    };


    /**
     * Created on first use and reused, so each progress update changes the same notification
     * rather than making a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of requestDownload calls still holding the foreground notification; the notification
     * is removed only when this reaches zero.
     */
    private int foregroundCount;

    /**
     * Every call posts under the same id, so overlapping downloads share one notification while
     * the count records how many are active.
     */
    private void startForegroundNotification(Notification notification) {
        this.foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /** Lowers the count; at zero the map is saved and the foreground notification removed. */
    private void releaseForegroundNotification() {
        // Clamped to zero so a surplus release cannot push the count negative, which would make
        // the next download's release fail to stop the foreground state.
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }


    LocalBroadcastManager broadcastManager;

    /**
     * Name of the map now in use, "" until selectCache runs; requestDownload sends it with each
     * download so replies can be matched back to it.
     */
    private String currentFile = "";
    /**
     * Set to the current time on each status change and on each load; compared with lastSaveTime
     * to decide whether a save is due.
     */
    private long lastChangeTime;

    /**
     * Used both when the channel is registered and by the notification builder, so the two must
     * stay equal.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Creates a low-importance channel with no badge, lights or vibration, hidden on the lock
     * screen; needed on Android 8 and later, where a notification without a registered channel is
     * not shown.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void registerNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_NAME = getString(R.string.audio_manager_notification_channel);

            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, CHANNEL_ONE_NAME,
                            NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Keys whose downloads this service started or saw reported as DOWNLOADING. Set back to null
     * whenever it empties, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Callers change the text or progress and then build, so anything not reset carries over;
     * requestDownload clears the text but leaves any progress bar from an earlier PROGRESS update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Skips a name already in loadingCache so repeated requests do not start a second loader;
     * loadingCache is cleared again by the loader receiver when that load ends. A matching
     * queuedFile is cleared because its load is now under way.
     */
    final void startLoading(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingCache)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FILENAME", filename);
                loadingCache = filename;
                startService(loadIntent);

                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Makes the map registered under filename the current one. If none is registered, the current
     * map (with transfer) or else a fresh empty map is registered, and a loader is started to fill
     * it. A map that is found gets this service's listeners.
     */
    private void selectCache(String filename, boolean transfer) {
        AudioCacheMap found = findCache(filename);
        if (found == null) {
            // With transfer, the current map and its entries are re-registered under the new name;
            // without it a fresh map is made, leaving the old map registered under its previous
            // name.
            if (!transfer || (cache == null)) {
                cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            }
            cache.statusListener = statusCallback;
            registerCache(filename, cache);
            // When the loader reports LOADED for this name, the loader receiver calls
            // selectCache(filename, true) again, which then finds the registered map and merges
            // the in-memory entries into it if it is a different map.
            startLoading(filename);
        } else {
            found.deleteListener = deleteCallback;
            found.statusListener = statusCallback;
            // Example: switchToFile("a") with currentFile "" registers the current map under "a".
            // If the loader then registers its own map under "a", this branch calls mergeFrom on
            // that map with the in-memory map and makes it current.
            if (transfer && (cache != null) && (found != cache)) {
                found.mergeFrom(cache);
            }
            cache = found;
        }
        currentFile = filename;
    }

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, "" when none; saver replies naming any other file are ignored.
     */
    private String savingCache;
    private long lastSaveTime;
    /**
     * Taken when a save starts and copied into lastSaveTime only on SAVED. Example: a change at
     * 100, a save started at 200, another change at 250: after SAVED lastSaveTime is 200, below
     * 250, so the map still counts as unsaved.
     */
    private long saveStartTime;
    /**
     * A name to load once the running save ends; each saver outcome starts it and resets it to "".
     */
    private String queuedFile = "";

    /**
     * Acts only on replies for savingCache, and on saved, cancelled or error alike it clears
     * savingCache so a later save of the same name can start, then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velvino.lguklaprojectoffln.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.FILENAME");
                if ((filename != null) && filename.equals(savingCache)) {
                    // saveStartTime, not the reply time, so changes made while the saver ran stay
                    // unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingCache = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.velvino.lguklaprojectoffln.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.FILENAME");
                if ((filename != null) && filename.equals(savingCache)) {
                    broadcastCancelled(filename);
                    savingCache = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.velvino.lguklaprojectoffln.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.FILENAME");
                if ((filename != null) && filename.equals(savingCache)) {
                    // Sent with an empty FILE extra, since no message comes from the saver here.
                    broadcastError();
                    savingCache = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Turns FileDownloader replies into map state changes, foreground releases and app broadcasts.
     * A reply is applied to the current map when it was requested under the current cache file or
     * its key is already in the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String currentAudioCacheFilename = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.AUDIO_CACHE_FILENAME");
            // True when the download was requested while the same file was current, since
            // requestDownload puts currentFile into AUDIO_CACHE_FILENAME.
            boolean currentCache = (currentAudioCacheFilename != null) && currentAudioCacheFilename.equals(currentFile);

            if ("com.velvino.lguklaprojectoffln.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentCache || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Recording the key here lets the later DOWNLOADED, CANCELLED or ERROR
                        // reply see it as pending and release the foreground notification.
                        markPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.velvino.lguklaprojectoffln.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentCache || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.TO_PATH");
                        // Both changes go through the map, so statusCallback broadcasts
                        // STATUS_CHANGE and stamps lastChangeTime for the next save.
                        cache.setComplete(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            // The caller's PendingIntent is sent as received; if it has been
                            // cancelled the exception is swallowed and nothing plays.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }

                        // Read before the key is removed below, because after removal
                        // isPendingDownload would report false and the release would be skipped.
                        boolean pending = currentCache || isPendingDownload(fromUri);
                        if ((pendingDownloads != null)) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (pending) {
                            releaseForegroundNotification();
                        }
                    }
                    // For a reply tagged with another cache file, AudioCacheUpdater is given the
                    // original extras plus that file name, key and path. This runs even when the
                    // current map had no such key. Its replies reach AudioCacheUpdaterReceiver.
                    if (!currentCache) {
                        String path = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.TO_PATH");
                        if ((currentAudioCacheFilename != null) && !currentAudioCacheFilename.isEmpty() &&
                                (fromUri != null) && !fromUri.isEmpty() &&
                                (path != null) && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUDIO_CACHE_FILENAME", currentAudioCacheFilename);
                            updateIntent.putExtra("com.velvino.lguklaprojectoffln.extra.KEY", fromUri);
                            updateIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PATH", path);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // From Android 8 this uses startForegroundService, which obliges
                                // the started service to call startForeground soon after it
                                // starts.
                                startForegroundService(updateIntent);
                            } else {
                                startService(updateIntent);
                            }
                        }
                    }
                }
            }

            if ("com.velvino.lguklaprojectoffln.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentCache || cache.hasItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.velvino.lguklaprojectoffln.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.velvino.lguklaprojectoffln.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.TO_PATH");
                        // Only the name after the last '/', or failing that the last '\\', is
                        // shown: "/a/b/song.mp3" gives "song.mp3", and a path with neither
                        // separator is shown whole.
                        String shortPath = "";
                        if (toPath != null) {
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = toPath.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                shortPath = toPath.substring(slash + 1);
                            } else {
                                shortPath = toPath;
                            }
                        }

                        // Reposts under the same id as the foreground notification, so the
                        // download notification updates in place.
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(shortPath)
                                        .setProgress((int) totalBytes, (int) progressBytes, false)
                                        .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.velvino.lguklaprojectoffln.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentCache || cache.hasItem(fromUri)) {
                        // The state is set whenever the reply matches, but the pending entry and
                        // foreground count are released only for current-file or pending keys, as
                        // with DOWNLOADED.
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if (currentCache || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            releaseForegroundNotification();
                        }
                    }
                }
            }

            if ("com.velvino.lguklaprojectoffln.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentCache || cache.hasItem(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                        // A message from the downloader travels in the FILE extra of the ERROR
                        // broadcast; without one, broadcastError sends an empty FILE.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.velvino.lguklaprojectoffln.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        if (currentCache || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            releaseForegroundNotification();
                        }
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, "" when none; startLoading checks it to avoid starting a
     * duplicate loader.
     */
    private String loadingCache;

    /**
     * Handles AudioCacheLoader replies for both ordinary loads and merge-and-delete loads, which
     * requestMergeAndDelete marks with the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velvino.lguklaprojectoffln.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.velvino.lguklaprojectoffln.extra.MERGE_AND_DELETE", false);

                if (merge_and_delete) {
                    // merge the loaded cache into the current one and delete its file
                    if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFile)) {
                        AudioCacheMap cache = findCache(filename);
                        if (cache != null) {
                            cache.deleteListener = deleteCallback;
                            cache.statusListener = statusCallback;
                            if ((cache != AudioCacheService.this.cache) && (AudioCacheService.this.cache != null)) {
                                cache.mergeFrom(AudioCacheService.this.cache);
                            }
                            AudioCacheService.this.cache = cache;
                            registerCache(currentFile, AudioCacheService.this.cache);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the delete runs in the background and its result is
                            // ignored.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleter(
                                        new FileDeleter.DeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean success) {
                                                // result is not used
                                            }
                                        }
                                ).execute(path);
                            }

                            // Marking the name and dropping it from the registry keeps a later
                            // requestMergeAndDelete from loading the same file again.
                            markNotFound(AudioCacheService.this, filename);
                            if ((filename != null) && (filename.length() > 0) && (cachesByName != null)) {
                                cachesByName.remove(filename);
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Returns before the other action checks, which could not match this
                            // action anyway. If the merged map is not found in the registry,
                            // nothing is broadcast.
                            return;
                        }
                    }
                } else if ((filename != null) && (filename.length() > 0) && filename.equals(currentFile)) {
                    // Only a load for the file that is still current is applied; transfer merges
                    // entries added while loading into the loaded map. A load for a file switched
                    // away from only clears loadingCache below.
                    selectCache(filename, true);

                    if (filename.equals(queuedFile)) {
                        queuedFile = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingCache = "";
                } else if ((filename != null) && filename.equals(loadingCache)) {
                    loadingCache = "";
                }
            }

            if ("com.velvino.lguklaprojectoffln.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingCache)) {
                    broadcastCancelled(filename);
                    loadingCache = "";
                }
            }

            // For a merge request only the not-found flag is written. For an ordinary load the
            // error is reported when it is the load in flight, and the map selectCache registered
            // stays current.
            if ("com.velvino.lguklaprojectoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.velvino.lguklaprojectoffln.extra.MERGE_AND_DELETE", false);

                if (merge_and_delete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingCache)) {
                    broadcastError();
                    loadingCache = "";
                }
            }

            if ("com.velvino.lguklaprojectoffln.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.velvino.lguklaprojectoffln.extra.MERGE_AND_DELETE", false);

                // Errors from merge-and-delete loads are not reported.
                if (!merge_and_delete && (filename != null) && filename.equals(loadingCache)) {
                    broadcastError();
                    loadingCache = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished under another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velvino.lguklaprojectoffln.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String toPath = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.PATH");

                    boolean shouldPlay = intent.getBooleanExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                    if (shouldPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // If the downloader receiver already matched this key in the current map, it
                    // removed the pending entry and released then, so this check finds nothing
                    // pending and no second release happens.
                    boolean pending = isPendingDownload(fromUri);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        releaseForegroundNotification();
                    } else {
                        // DOWNLOADED is broadcast whether or not the key was pending; only the
                        // foreground release depends on it.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.velvino.lguklaprojectoffln.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean pending = isPendingDownload(fromUri);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Cancelled or failed updates send no broadcast of their own; they only
                        // release the pending entry and foreground count.
                        releaseForegroundNotification();
                    }
                }
            } else if ("com.velvino.lguklaprojectoffln.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean pending = isPendingDownload(fromUri);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        releaseForegroundNotification();
                    }
                }
            }

        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Creates the set on first use; adding a key already present changes nothing.
     */
    private void markPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPendingDownload(String key) {
        // Safe when the set is null or the key is null, both of which count as not pending.
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCurrent();
        }
    }

    /**
     * The saver intent carries only the file name, so the map is registered under it first to keep
     * it reachable through findCache.
     */
    private void saveCurrent() {
        registerCache(currentFile, cache);
        startSaver(currentFile, cache);
    }

    private void startSaver(String cacheName, AudioCacheMap cache) {
        // Skips an empty name, a null map, or a name already being saved. A save under a different
        // name can start while one runs; it replaces savingCache, so the earlier save's reply is
        // then ignored.
        if ((cacheName != null) && (cacheName.length() > 0) && (cache != null) && !cacheName.equals(savingCache)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);

            registerCache(cacheName, cache);
            saveIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FILENAME", cacheName);
            savingCache = cacheName;
            saveStartTime = System.currentTimeMillis();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(saveIntent);
            } else {
                startService(saveIntent);
            }
        }
    }

    private boolean hasUnsavedChanges() {
        // Both times start at 0, so this is false until the first status change or load after the
        // service starts.
        return (lastChangeTime > lastSaveTime);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // A static field, so the audio directory under the app's cache directory is set for every
        // AudioCacheMap, not just this instance's.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();

        notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerNotificationChannel();
        }

        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cache.statusListener = statusCallback;

        // Each receiver is registered only once, guarded by its field; onDestroy unregisters them
        // and nulls the fields.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velvino.lguklaprojectoffln.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velvino.lguklaprojectoffln.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velvino.lguklaprojectoffln.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velvino.lguklaprojectoffln.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velvino.lguklaprojectoffln.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
            }
            // Cleared here so no stale name makes startSaver refuse or the saver receiver accept a
            // reply.
            savingCache = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.velvino.lguklaprojectoffln.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velvino.lguklaprojectoffln.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
            }
            loadingCache = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.velvino.lguklaprojectoffln.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.velvino.lguklaprojectoffln.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no reply can touch the map while it is being released below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingCache = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingCache = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This starts a saver, but its reply is not heard because the saver receiver is already
        // gone, so lastSaveTime is not updated.
        saveIfChanged();

        if (cache != null) {
            // Listeners are detached because the map may stay in the static registry after this
            // instance is gone.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * START and SET_ITEM only keep the service started. LOAD_CACHE and SAVE_CACHE fall back to
     * currentFile when no name is given, and each branch returns START_NOT_STICKY, so the system
     * does not recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.velvino.lguklaprojectoffln.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }

        if (action.equals("com.velvino.lguklaprojectoffln.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            startLoading(filename);
            return Service.START_NOT_STICKY;
        }

        if (action.equals("com.velvino.lguklaprojectoffln.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.velvino.lguklaprojectoffln.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always starts. The current map is saved and
            // registered under the given name even when it differs from currentFile.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                startSaver(filename, cache);
            }
            return Service.START_NOT_STICKY;
        }

        if (action.equals("com.velvino.lguklaprojectoffln.AudioCache.action.SET_ITEM")) {
            return Service.START_NOT_STICKY;
        }

        if (action.equals("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.velvino.lguklaprojectoffln.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT");
            requestDownload(fromUri, overwrite, autoPlay, autoplayIntent);
            return Service.START_NOT_STICKY;
        }

        if (action.equals("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI");
            deleteCached(fromUri);
            return Service.START_NOT_STICKY;
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * All broadcasts below are local to the app process and carry CATEGORY_DEFAULT to match the
     * receivers' filters.
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lguklaprojectoffln.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", fromUri);
        intent.putExtra("com.velvino.lguklaprojectoffln.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lguklaprojectoffln.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", fromUri);
        intent.putExtra("com.velvino.lguklaprojectoffln.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lguklaprojectoffln.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", fromUri);
        intent.putExtra("com.velvino.lguklaprojectoffln.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lguklaprojectoffln.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", fromUri);
        intent.putExtra("com.velvino.lguklaprojectoffln.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lguklaprojectoffln.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvino.lguklaprojectoffln.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lguklaprojectoffln.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvino.lguklaprojectoffln.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is "" because this error has no message; broadcastErrorMessage is the variant that
        // carries one.
        intent.putExtra("com.velvino.lguklaprojectoffln.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String error) {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.velvino.lguklaprojectoffln.extra.FILE", file);

        broadcastManager.sendBroadcast(intent);
    }

    private final void broadcastStatusChange(String file, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lguklaprojectoffln.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum name, so receivers can turn it back with
        // CacheState.valueOf.
        intent.putExtra("com.velvino.lguklaprojectoffln.extra.STATUS", status.name());
        intent.putExtra("com.velvino.lguklaprojectoffln.extra.FILE", file);

        broadcastManager.sendBroadcast(intent);
    }

    private final void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lguklaprojectoffln.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvino.lguklaprojectoffln.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true for a key already pending without posting a new notification. Past that check
     * the foreground count is raised first, and every later return that finds the map but starts
     * no download lowers it again.
     */
    public final boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }

        final Notification notification =
                getNotificationBuilder()
                        .setContentText("")
                        .build();
        startForegroundNotification(notification);

        if (cache == null) {
            return false;
        }

        if ((fromUri != null) && (fromUri.length() > 0)) {

            // A cached entry is reused only when overwrite is off and its file still exists; a
            // missing file falls through to a new download.
            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    AudioCacheService.this.broadcastAlreadyInCache(fromUri, toPath);
                    releaseForegroundNotification();
                    return true;
                }
            }

            // Without a network the notification is released below and false is returned.
            if (NetworkState.isAvailable()) {
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                String path = cache.getDirectory();
                File directory = new File(path);
                // The audio directory is created first, then a file name for the key is generated
                // and stored in the map, so TO_PATH below reads the new path.
                directory.mkdirs();

                path = cache.createFileName(fromUri);
                cache.setFileName(fromUri, path);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TO_PATH", cache.getFilePath(fromUri));
                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite; the overwrite argument only
                // bypasses the already-cached check above.
                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.OVERWRITE", false);

                // The downloader is told that text/html responses are unacceptable.
                ArrayList<String> unacceptableMimeTypeStrings = new ArrayList<>();
                unacceptableMimeTypeStrings.add("text/html");
                downloadIntent.putStringArrayListExtra("com.velvino.lguklaprojectoffln.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypeStrings);

                startService(downloadIntent);
                // Recorded after startService so the downloader's later reply finds the key
                // pending; the raised foreground count stays until that reply releases it.
                markPendingDownload(fromUri);
                return true;
            }
        }
        releaseForegroundNotification();
        return false;
    }

    /**
     * Plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean downloadFile(String fromUri) {
        return requestDownload(fromUri, false, false, null);
    }

    /**
     * Switching to the current file does nothing. The first file picked (currentFile empty) takes
     * over the in-memory map through transfer; otherwise the current map is saved and the new file
     * gets its registered map or a fresh one. With no map at all, a fresh one is made.
     */
    public final void switchToFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    selectCache(filename, true);
                    return;
                }
                saveCurrent();
            }
            selectCache(filename, false);
        }
    }

    /**
     * Skipped for an empty name, a name marked not found, or the current file. Unlike startLoading
     * it does not check loadingCache, so several merge loads can run at once.
     */
    public final void requestMergeAndDelete(String filename) {
        if ((filename.length() > 0) && !isMarkedNotFound(this, filename) && !filename.equals(currentFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FILENAME", filename);
            loadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    public final void cancelDownload(String fromUri) {
        if (cache != null)
            if ((fromUri != null) && (fromUri.length() > 0)) {
                CacheItem.CacheState status = cache.getState(fromUri);
                // A cancel is sent only for keys still QUEUED or DOWNLOADING; the downloader's
                // CANCELLED reply then updates the state and releases the notification.
                if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                    Intent cancelIntent = new Intent("com.velvino.lguklaprojectoffln.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", fromUri);
                    cancelIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(cancelIntent);
                }
            }
    }

    /**
     * Returns true whenever the network is available and the key is cached, even if the path is
     * empty or the file is missing; the delete result arrives later by broadcast.
     */
    public final boolean deleteCached(final String fromUri) {
        if (cache != null)
            if ((fromUri != null) && (fromUri.length() > 0)) {
                if (NetworkState.isAvailable()) {
                    if (cache.isCached(fromUri)) {
                        final String toPath = cache.getFilePath(fromUri);
                        if ((toPath != null) && (toPath.length() > 0)) {
                            File file = new File(toPath);
                            if (file.exists()) {
                                // The callback keeps the map current at request time, so the
                                // result is applied to it even if the service has switched files
                                // by then.
                                final AudioCacheMap deletingCache = cache;
                                new FileDeleter(
                                        new FileDeleter.DeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean success) {
                                                if (success) {
                                                    deletingCache.setComplete(fromUri, false);
                                                    deletingCache.setState(fromUri, CacheItem.CacheState.READY);
                                                    AudioCacheService.this.broadcastDeleted(fromUri, toPath);
                                                } else {
                                                    AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                                }
                                            }
                                        }
                                ).execute(toPath);
                            } else {
                                // No file on disk: the entry is reset at once, and no DELETED
                                // broadcast is sent.
                                cache.setComplete(fromUri, false);
                                cache.setState(fromUri, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        return false;
    }

    /**
     * This and the accessors below forward to the current map and return a neutral default (empty
     * item, false, "") when the map is null, as after onDestroy.
     */
    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }

        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        }

        return false;
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }

        return false;
    }

    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }

        return "";
    }

    public final String getCacheKey(String key) {
        if (cache != null) {
            return cache.getCacheKey(key);
        }

        return "";
    }

    /**
     * Setters below do nothing when there is no current map.
     */
    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemProgressState(String key, int progress, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressState(key, progress, state);
        }
    }

    public final void setItemState(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    public final void setItemComplete(String key, boolean complete) {
        if (cache != null) {
            cache.setComplete(key, complete);
        }
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

}
