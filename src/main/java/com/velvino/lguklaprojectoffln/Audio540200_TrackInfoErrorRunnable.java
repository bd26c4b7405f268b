/*
 * Failure path for track info. It removes dialog 3 from the Audio540200 activity, then shows
 * unable_to_get_track_info as a long toast.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540200_TrackInfoErrorRunnable implements Runnable
{
   final Audio540200 outer;

   Audio540200_TrackInfoErrorRunnable(Audio540200 audio)
   {
       outer = audio;
   }

   @Override
   public final void run()
   {
       outer.removeDialog(3);
       Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
