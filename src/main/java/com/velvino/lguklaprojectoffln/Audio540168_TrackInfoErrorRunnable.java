package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540168_TrackInfoErrorRunnable implements Runnable {
    final Audio540168 this$0;

    Audio540168_TrackInfoErrorRunnable(Audio540168 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is removed first; duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
