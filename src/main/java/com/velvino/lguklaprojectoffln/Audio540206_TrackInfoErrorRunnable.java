/*
 * Removes dialog 3 from Audio540206 and shows a long toast with unable_to_get_track_info, using
 * the owner as the Context.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540206_TrackInfoErrorRunnable implements Runnable {
    final Audio540206 owner;

    Audio540206_TrackInfoErrorRunnable(Audio540206 audio540206) {
        super();
        owner = audio540206;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
