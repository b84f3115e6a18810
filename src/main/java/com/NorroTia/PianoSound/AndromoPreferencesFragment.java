package com.NorroTia.PianoSound;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // Passes the one_signal_preferences XML resource to the inherited addPreferencesFromResource.
    addPreferencesFromResource(R.xml.one_signal_preferences);
  }
}
