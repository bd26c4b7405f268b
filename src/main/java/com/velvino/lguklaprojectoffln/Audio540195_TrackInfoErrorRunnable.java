package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540195_TrackInfoErrorRunnable implements Runnable {

	final Audio540195 this$0;

	Audio540195_TrackInfoErrorRunnable(Audio540195 audio) {
		this$0 = audio;

	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
