/*
 * Runnable for the failure path of a track info request. It closes dialog 3 on the Audio540199
 * activity, then shows the unable_to_get_track_info string as a long toast.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540199_TrackInfoErrorRunnable implements Runnable
{
    final Audio540199 outer;

    Audio540199_TrackInfoErrorRunnable(final Audio540199 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
