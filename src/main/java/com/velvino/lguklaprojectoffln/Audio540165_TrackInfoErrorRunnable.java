/*
 * Runnable fixed to one Audio540165 screen, which it also uses as the toast's context. It removes
 * dialog 3, so the next showDialog(3) builds it again, and reports the failure.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

    final class Audio540165_TrackInfoErrorRunnable
        implements Runnable
    {

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // Dialog 3 is dismissed before the message. Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio540165 outer;

    Audio540165_TrackInfoErrorRunnable(Audio540165 audio540165)
    {
        outer = audio540165;
    }
    }
