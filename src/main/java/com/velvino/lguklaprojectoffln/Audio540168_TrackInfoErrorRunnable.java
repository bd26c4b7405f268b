/*
 * Runnable fixed to one Audio540168 screen: it removes dialog 3, so it is created anew next time,
 * and shows the failure message.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540168_TrackInfoErrorRunnable implements Runnable {
    final Audio540168 outer;

    Audio540168_TrackInfoErrorRunnable(Audio540168 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first; duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
