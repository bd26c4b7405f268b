/*
 * Runnable that reports a failed track-info lookup: it dismisses dialog 3 on the activity, then
 * shows the unable_to_get_track_info message as a long toast.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

// anonymous class implementations

final class Audio540198_TrackInfoErrorRunnable implements Runnable {
	final Audio540198 audio;

	Audio540198_TrackInfoErrorRunnable(final Audio540198 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// 1 is Toast.LENGTH_LONG; dialog 3 is dismissed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
