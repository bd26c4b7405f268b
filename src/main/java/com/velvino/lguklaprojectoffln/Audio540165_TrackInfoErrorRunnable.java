package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

    final class Audio540165_TrackInfoErrorRunnable
        implements Runnable
    {

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            // Dialog 3 is dismissed before the message. Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }

        final Audio540165 this$0;

    Audio540165_TrackInfoErrorRunnable(Audio540165 audio540165)
    {
        this$0 = audio540165;
    }
    }
