/*
 * For Audio540176, removes dialog 3 and then shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540176_TrackInfoErrorRunnable implements Runnable {
  final Audio540176 outer;

  Audio540176_TrackInfoErrorRunnable(Audio540176 audio540176) {
    outer = audio540176;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
