/*
 * Removes dialog 3 and shows a long "unable to get track info" toast on the activity when a lookup
 * fails.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540254_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio540254 audio;

    Audio540254_TrackInfoErrorRunnable(Audio540254 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
