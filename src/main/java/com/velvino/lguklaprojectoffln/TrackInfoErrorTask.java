/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio540255 outer;
	TrackInfoErrorTask(Audio540255 outer) { this.outer = outer; }
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		android.widget.Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
