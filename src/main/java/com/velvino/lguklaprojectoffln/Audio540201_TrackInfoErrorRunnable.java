package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540201_TrackInfoErrorRunnable implements Runnable {
	final Audio540201 this$0;

	Audio540201_TrackInfoErrorRunnable(Audio540201 paramAudioActivity) {
		this.this$0 = paramAudioActivity;
	}

	/**
	 * Removes dialog 3 and shows a toast instead of the track-info dialog.
	 */
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
