package com.garnonix.paws;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen: one preference for each setting the engine reads, stored in
 * the shared preferences PawPreferences.
 */
public class PawsSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(Paws.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.preferences);
	}
}
