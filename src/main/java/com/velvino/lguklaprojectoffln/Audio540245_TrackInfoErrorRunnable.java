package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. No track-info field changes.
 */
final class Audio540245_TrackInfoErrorRunnable implements Runnable {
    final Audio540245 this$0;

    Audio540245_TrackInfoErrorRunnable(Audio540245 audiolguklaproject4) {
        super();
        this$0 = audiolguklaproject4;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
