/*
 * Reports a failed track-info lookup for Audio540242 with a long toast, leaving every track-info
 * field and flag as it was.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540242_TrackInfoErrorRunnable implements Runnable {
	
	/**
	 * Used only to remove dialog 3 and as the toast's context.
	 */
	final Audio540242 outer;
	
	Audio540242_TrackInfoErrorRunnable(Audio540242 audio) {
		outer = audio;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
