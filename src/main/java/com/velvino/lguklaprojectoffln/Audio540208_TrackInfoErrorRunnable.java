/*
 * Removes dialog 3 from the activity and shows a long toast reading "unable to get track info", to
 * be run when a lookup fails.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540208_TrackInfoErrorRunnable
        implements Runnable {
    final Audio540208 outer;

    Audio540208_TrackInfoErrorRunnable(Audio540208 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
