/*
 * Closes dialog 3 on Audio540175 and shows the unable_to_get_track_info string as a long toast.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
		final Audio540175 audio;
		
		TrackInfoErrorRunnable(Audio540175 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
