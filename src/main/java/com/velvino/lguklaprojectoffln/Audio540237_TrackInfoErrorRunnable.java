/*
 * Closes dialog 3 on the activity, then shows a long toast saying the track info could not be
 * retrieved.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540237_TrackInfoErrorRunnable implements Runnable {
  final Audio540237 audio;
  
  Audio540237_TrackInfoErrorRunnable(Audio540237 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
