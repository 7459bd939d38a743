/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev516013.app688815;

import android.widget.Toast;

final class Audio211777FailureRunnable implements Runnable {
	final Audio211777 activity;
	
	Audio211777FailureRunnable(Audio211777 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
