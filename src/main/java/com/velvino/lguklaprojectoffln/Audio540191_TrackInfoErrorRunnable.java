/*
 * Removes dialog 3 from Audio540191 and shows a long toast with the unable_to_get_track_info
 * string, using the owner as the Toast context.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540191_TrackInfoErrorRunnable
        implements Runnable {
    final Audio540191 owner;

    Audio540191_TrackInfoErrorRunnable(Audio540191 audio540191) {
        owner = audio540191;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
