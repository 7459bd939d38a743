package com.mivorio.dev516013.app688815;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Empty override: calling a() on this fragment does nothing.
     */
    @Override
    public final void a() {
    }
}
