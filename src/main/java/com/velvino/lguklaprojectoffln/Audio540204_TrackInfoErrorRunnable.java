/*
 * Failure path of a track info request on Audio540204. Dialog 3 is removed and a long toast
 * reports that the track info could not be obtained, so no dialog 2 follows.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540204_TrackInfoErrorRunnable implements Runnable {
    final Audio540204 outer;

    Audio540204_TrackInfoErrorRunnable(Audio540204 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
