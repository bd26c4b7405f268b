/*
 * Failure path for Audio540170 track info: dialog 3 is removed first, then the
 * unable_to_get_track_info string shows as a long toast.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540170_TrackInfoErrorRunnable implements Runnable {
    final Audio540170 outer;

    Audio540170_TrackInfoErrorRunnable(Audio540170 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
