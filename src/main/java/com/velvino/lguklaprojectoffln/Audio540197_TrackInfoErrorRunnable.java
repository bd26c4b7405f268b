/*
 * When run, removes dialog 3 from the activity, then shows a long toast saying the track info
 * could not be fetched, with the activity as context.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540197_TrackInfoErrorRunnable implements Runnable
{
  final Audio540197 audio;
  
  Audio540197_TrackInfoErrorRunnable(Audio540197 paramAudio540197)
  {
    this.audio = paramAudio540197;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
