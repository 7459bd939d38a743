package com.mivorio.dev516013.app688815;

import android.widget.Toast;

final class Audio211774$19
implements Runnable {
    final Audio211774 outer;

    Audio211774$19(Audio211774 audio211774) {
        this.outer = audio211774;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
