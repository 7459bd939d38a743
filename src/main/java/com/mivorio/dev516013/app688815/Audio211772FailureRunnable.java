package com.mivorio.dev516013.app688815;

import android.widget.Toast;

/**
 * Closes the track-info progress dialog and tells the user that track info could not be fetched.
 */
final class Audio211772FailureRunnable implements Runnable
{
	final Audio211772 owner;

	Audio211772FailureRunnable(Audio211772 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio211772.TRACK_INFO_PROGRESS_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
