/*
 * Runnable that removes dialog 3 on the activity, then shows a long toast saying the track info
 * could not be fetched.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540192_TrackInfoErrorRunnable implements Runnable {
    final Audio540192 outer;

    Audio540192_TrackInfoErrorRunnable(Audio540192 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
