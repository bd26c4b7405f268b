package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540238_TrackInfoErrorRunnable implements Runnable {

	final Audio540238 this$0;

	Audio540238_TrackInfoErrorRunnable(Audio540238 paramAudio540238) {
		this$0 = paramAudio540238;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Dialog 3 is removed first. A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
