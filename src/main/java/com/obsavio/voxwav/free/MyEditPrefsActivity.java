/*
 * Shows the settings screen, built from the preferences XML resource when the activity is created.
 */
package com.obsavio.voxwav.free;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// The settings screen: every key VoxWav reads
public class MyEditPrefsActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
