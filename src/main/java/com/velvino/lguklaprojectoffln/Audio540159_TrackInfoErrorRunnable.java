/*
 * Called on Audio540159 when track info fails: it removes dialog 3, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540159_TrackInfoErrorRunnable implements Runnable {
    final Audio540159 audio;

    Audio540159_TrackInfoErrorRunnable(Audio540159 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
