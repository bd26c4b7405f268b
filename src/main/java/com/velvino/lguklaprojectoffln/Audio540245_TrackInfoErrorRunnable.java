/*
 * Run on a failed track info lookup. It removes dialog 3 and shows a long toast with the "unable
 * to get track info" string.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540245_TrackInfoErrorRunnable implements Runnable {
    final Audio540245 outer;

    Audio540245_TrackInfoErrorRunnable(Audio540245 audio) {
        super();
        outer = audio;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
