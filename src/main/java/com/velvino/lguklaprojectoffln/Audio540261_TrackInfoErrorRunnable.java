/*
 * When a track info lookup fails, drops dialog 3 from the activity and shows a long toast with the
 * "unable to get track info" string.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540261_TrackInfoErrorRunnable
implements Runnable
{
    final Audio540261 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio540261_TrackInfoErrorRunnable(Audio540261 audio)
    {
        outer = audio;
    }
}
