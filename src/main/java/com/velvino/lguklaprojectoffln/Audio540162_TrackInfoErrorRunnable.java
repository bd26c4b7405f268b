/*
 * Runnable for one Audio540162 screen: it removes dialog 3, so it is built afresh next time, then
 * shows a long failure toast.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540162_TrackInfoErrorRunnable implements Runnable {
   final com.velvino.lguklaprojectoffln.Audio540162 audio;

   Audio540162_TrackInfoErrorRunnable(com.velvino.lguklaprojectoffln.Audio540162 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
