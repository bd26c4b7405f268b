/*
 * Reports a failed track-info lookup on the activity: run removes dialog 3, then shows a long
 * toast with the unable_to_get_track_info string, using the activity as context.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540177_TrackInfoErrorRunnable
    implements Runnable
{

    Audio540177_TrackInfoErrorRunnable(Audio540177 audioactivity)
    {
        this.outer = audioactivity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed before the message appears.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio540177 outer;
}
