package com.velvino.lguklaprojectoffln;

/**
 * One track in an AudioCacheMap: its state, its saved playback progress, whether its file is
 * completely downloaded, and the name of that file in the cache directory.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public int progress;
    public boolean complete;
    public String fileName = "";

    /** A fresh item for a key that is not in the cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
