/*
 * Closes dialog 3 on the activity, then shows a long toast with the unable_to_get_track_info
 * message, using the activity as context.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540195_TrackInfoErrorRunnable implements Runnable {

	final Audio540195 outer;

	Audio540195_TrackInfoErrorRunnable(Audio540195 audio) {
		outer = audio;

	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
