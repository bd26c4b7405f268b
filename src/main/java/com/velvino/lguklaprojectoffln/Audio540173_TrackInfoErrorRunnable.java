/*
 * On a failed track-info fetch for Audio540173, removes dialog 3 and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540173_TrackInfoErrorRunnable implements Runnable {
final Audio540173 audio;

	Audio540173_TrackInfoErrorRunnable(Audio540173 audio540173) {
		super();
		audio = audio540173;
	}

	@Override // java.lang.Runnable
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
