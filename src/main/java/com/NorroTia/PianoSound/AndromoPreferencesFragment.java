package com.NorroTia.PianoSound;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

  @Override
  public final void a() {
    // Passes the one_signal_preferences XML resource to the inherited a(int).
    a(R.xml.one_signal_preferences);
  }
}
