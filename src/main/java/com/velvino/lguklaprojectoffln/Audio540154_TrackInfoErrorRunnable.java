/*
 * Runs when track info cannot be obtained for Audio540154: it removes dialog 3, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.velvino.lguklaprojectoffln;

import android.widget.Toast;

final class Audio540154_TrackInfoErrorRunnable
        implements Runnable
{
	final Audio540154         owner;

    Audio540154_TrackInfoErrorRunnable(Audio540154 audio)
	{
		owner = audio;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
