package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

/**
 * Run method that removes the dialog then shows a toast to say we're unable to get track info.
 */
final class Audio540155_TrackInfoErrorRunnable implements Runnable {
    final Audio540155 outer;

    Audio540155_TrackInfoErrorRunnable(final Audio540155 audio540155) {
        this.outer = audio540155;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast, which uses the outer activity as its
        // context.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
