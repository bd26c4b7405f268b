package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540171_TrackInfoErrorRunnable implements Runnable {
    final Audio540171 this$0;

    Audio540171_TrackInfoErrorRunnable(Audio540171 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
