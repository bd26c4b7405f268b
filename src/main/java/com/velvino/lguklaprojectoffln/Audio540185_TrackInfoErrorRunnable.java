/*
 * Runs when Audio540185 cannot get track info: it removes dialog 3 first, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

// Creates an anonymous implementation of Runnable.
final class Audio540185_TrackInfoErrorRunnable implements Runnable {
  final Audio540185 outer;
  
  Audio540185_TrackInfoErrorRunnable(Audio540185 activity)
  {
    outer = activity;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
