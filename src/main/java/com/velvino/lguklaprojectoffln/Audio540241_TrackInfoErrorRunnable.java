/*
 * Closes dialog 3 on the activity, then shows a long toast reporting that the track info could not
 * be retrieved.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540241_TrackInfoErrorRunnable  implements Runnable {
    final Audio540241 outer;

    Audio540241_TrackInfoErrorRunnable(Audio540241 audio1)
    {
        outer = audio1;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
