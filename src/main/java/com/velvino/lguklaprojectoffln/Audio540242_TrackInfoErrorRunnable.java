package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540242_TrackInfoErrorRunnable implements Runnable {
	
	final Audio540242 this$0;
	
	Audio540242_TrackInfoErrorRunnable(Audio540242 audio) {
		this$0 = audio;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
