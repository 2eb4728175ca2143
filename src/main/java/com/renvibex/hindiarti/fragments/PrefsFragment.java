/*
 * Builds the framework preference screen from res/xml/preferences, the same resource
 * SettingsActivity loads, so both edit the same default shared preferences, such as languagePref.
 */
package com.renvibex.hindiarti.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.renvibex.hindiarti.R;

/**
 * The settings (the language choice) for API 11 and up.
 */
public class PrefsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
