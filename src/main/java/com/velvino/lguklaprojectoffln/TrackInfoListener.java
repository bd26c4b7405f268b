package com.velvino.lguklaprojectoffln;

/**
 * Receives, on the main thread, the tags that an AssetInfoTask or a RemoteInfoTask read: null when
 * the file could not be read.
 */
public interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
