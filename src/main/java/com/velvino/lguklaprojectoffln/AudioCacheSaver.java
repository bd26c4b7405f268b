package com.velvino.lguklaprojectoffln;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;


/**
 * Writes the cache map that AudioCacheService registered under the requested FILENAME to that
 * file in the app's storage and broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** AudioCacheService starts this and AudioCacheUpdater as foreground services from API 26. */
    static Notification foregroundNotification(android.content.Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_file_notification, foregroundNotification(this));
        String filename = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        if (cache != null) {
            try {
                cache.write(openFileOutput(filename, MODE_PRIVATE));
                result = "SAVED";
            } catch (Exception e) {
                // reported as ERROR
            }
        }
        stopForeground(true);
        Intent broadcast = new Intent("com.velvino.lguklaprojectoffln.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velvino.lguklaprojectoffln.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
