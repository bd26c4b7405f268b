/*
 * Drops the activity's dialog with id 3 and shows a long toast with the "unable to get track info"
 * string, for posting when a track info lookup fails.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540207_TrackInfoErrorRunnable implements Runnable {
   final Audio540207 outer;

   Audio540207_TrackInfoErrorRunnable(Audio540207 activity) {
      this.outer = activity;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
