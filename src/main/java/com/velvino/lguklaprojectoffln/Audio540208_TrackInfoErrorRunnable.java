package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540208_TrackInfoErrorRunnable
        implements Runnable {
    final Audio540208 this$0;

    Audio540208_TrackInfoErrorRunnable(Audio540208 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // On failure, dialog 3 closes and a toast appears. showingTrackInfo is left unchanged.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
