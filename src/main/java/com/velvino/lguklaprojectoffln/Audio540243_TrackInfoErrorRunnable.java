/*
 * Failure handler for Audio540243's track-info lookup: removes dialog 3, then shows a long toast;
 * no track-info field or flag changes.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540243_TrackInfoErrorRunnable implements Runnable {
	final Audio540243 outer;

	Audio540243_TrackInfoErrorRunnable(Audio540243 audio540243) {
		this.outer = audio540243;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
