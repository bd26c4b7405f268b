/*
 * When run, removes dialog 3 from the activity and shows a long toast with the
 * unable_to_get_track_info string, using the activity as context.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540196_TrackInfoErrorRunnable implements Runnable {
	final Audio540196 outer;

	Audio540196_TrackInfoErrorRunnable(Audio540196 audio540196) {
		this.outer = audio540196;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Removes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
