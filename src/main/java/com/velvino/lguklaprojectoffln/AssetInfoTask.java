/*
 * Reads the tags for one asset track. doInBackground points a MediaMetadataRetriever at the
 * descriptor's byte range and builds a TrackInfo from it. Once the try is entered, the finally
 * step releases the retriever and closes the descriptor, whatever the outcome. onPostExecute hands
 * the result to the listener fixed at construction.
 */
package com.velvino.lguklaprojectoffln;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, opened by the screen as an AssetFileDescriptor, and hands them
 * to the listener: null when they cannot be read.
 */
public class AssetInfoTask
        extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files)
    {
        // Only the first descriptor is read, and it must be present, because this line runs before
        // the try and its cleanup.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The start offset and length limit reading to this asset's bytes within the file the
            // descriptor opens.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            // The retriever is released before the descriptor it reads from is closed.
            return null;
        }
        finally
        {
            release(retriever);
            try
            {
                file.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        listener.onTrackInfo(trackInfo);
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException ignored)
        {
        }
    }
}
