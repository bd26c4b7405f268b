package com.velvino.lguklaprojectoffln;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL and hands them to the listener: null when
 * they cannot be read.
 */
public class RemoteInfoTask
        extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoListener listener;

    public RemoteInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        listener.onTrackInfo(trackInfo);
    }
}
