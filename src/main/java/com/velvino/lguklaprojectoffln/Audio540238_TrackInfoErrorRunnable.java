/*
 * Runnable for a failed lookup that removes dialog 3 and shows a long "unable to get track info"
 * toast.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540238_TrackInfoErrorRunnable implements Runnable {

	final Audio540238 outer;

	Audio540238_TrackInfoErrorRunnable(Audio540238 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
