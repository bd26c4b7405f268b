package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio540246 audio;

    TrackInfoErrorRunnable(final Audio540246 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Toast.makeText needs a thread with a Looper, so this must run on the UI thread.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
