/*
 * Runnable that closes dialog 3 on the held Audio211770, then uses it as the context for a long
 * toast saying track info could not be obtained.
 */
package com.mivorio.dev516013.app688815;

import android.widget.Toast;

final class Audio211770FailureRunnable implements Runnable
{
	final Audio211770 audio;

    Audio211770FailureRunnable(Audio211770 audio)
    {
	    this.audio = audio;
    }

	@Override
    public final void run()
    {
        audio.removeDialog(3);

        Toast.makeText(
            audio,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
