/*
 * Removes dialog 3 from Audio540201 and shows a long toast with unable_to_get_track_info, using
 * the owner as the Toast context.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540201_TrackInfoErrorRunnable implements Runnable {
	final Audio540201 outer;

	Audio540201_TrackInfoErrorRunnable(Audio540201 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
