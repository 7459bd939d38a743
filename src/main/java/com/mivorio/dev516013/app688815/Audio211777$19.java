package com.mivorio.dev516013.app688815;

import android.widget.Toast;

final class Audio211777$19 implements Runnable {
	final Audio211777 activity;
	
	Audio211777$19(Audio211777 _artlst) {
		super();
		activity = _artlst;
	}

	@Override
	public final void run() {
        activity.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

}
