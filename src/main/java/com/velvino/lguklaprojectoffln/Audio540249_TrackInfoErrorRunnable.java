/*
 * Closes the activity's dialog 3 and shows a long toast saying that track info could not be
 * retrieved.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540249_TrackInfoErrorRunnable
implements Runnable
{
	Audio540249_TrackInfoErrorRunnable(Audio540249 activity)
	{
		this.activity = activity;
	}
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
	private final Audio540249 activity;
}
