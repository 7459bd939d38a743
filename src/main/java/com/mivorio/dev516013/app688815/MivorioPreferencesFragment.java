/*
 * Preference fragment built on the support PreferenceFragmentCompat whose required
 * onCreatePreferences hook adds no preference screen itself.
 */
package com.mivorio.dev516013.app688815;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Empty override: no preferences are loaded.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
