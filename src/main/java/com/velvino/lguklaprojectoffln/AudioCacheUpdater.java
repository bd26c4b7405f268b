package com.velvino.lguklaprojectoffln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Marks one entry (KEY, downloaded to PATH) as downloaded in the cache file named by
 * AUDIO_CACHE_FILENAME, which is not the service's current one: in its registered map if it has
 * one, else in the map read from the file (or a new one), and writes that map back. Broadcasts
 * SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.foregroundNotification(this));
        String filename = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.KEY");
        String path = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            File file = getFileStreamPath(filename);
            if ((cache == null) && file.exists()) {
                cache = AudioCacheMap.read(file);
            } else if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            cache.setFileName(key, new File(path).getName());
            cache.setComplete(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.write(openFileOutput(filename, MODE_PRIVATE));
            result = "SAVED";
        } catch (Exception e) {
            // reported as ERROR
        }
        stopForeground(true);
        Intent broadcast = new Intent("com.velvino.lguklaprojectoffln.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
