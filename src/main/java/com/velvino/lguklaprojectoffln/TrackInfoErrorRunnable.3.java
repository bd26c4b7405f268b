package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio540247 audio;

    TrackInfoErrorRunnable(final Audio540247 audio) {
        this.audio = audio;
    }

    @Override
    final public void run() {
        // dialog 3: fetching track info
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
