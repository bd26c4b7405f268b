/*
 * Closes dialog 3 on the given activity, then shows a long toast saying the track info could not
 * be retrieved.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540171_TrackInfoErrorRunnable implements Runnable {
    final Audio540171 outer;

    Audio540171_TrackInfoErrorRunnable(Audio540171 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
