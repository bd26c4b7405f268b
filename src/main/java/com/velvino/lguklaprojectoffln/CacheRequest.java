package com.velvino.lguklaprojectoffln;

/**
 * What a bound client holds of the audio cache (AudioCacheService implements it), and the
 * listener that a map tells its status changes to.
 */
public interface CacheRequest {

    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState state);
    }
}
