/*
 * Runnable for a failed track info request on Audio540203. It closes dialog 3 and shows
 * unable_to_get_track_info as a long toast, leaving every info field untouched.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540203_TrackInfoErrorRunnable implements Runnable
{
    final Audio540203  audio;
    
    Audio540203_TrackInfoErrorRunnable(final Audio540203 audio_)
    {
        audio = audio_;
    }
    
    @Override
    public final void run()
    {
        // Removes dialog 3 before showing the long toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
