/*
 * Loads the preferences resource straight into the activity, the route PreferenceActivity offers
 * without fragments, and stores to the same default shared preferences as PrefsFragment.
 */
package com.renvibex.hindiarti.fragments;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.renvibex.hindiarti.R;

/**
 * The settings screen below API 11, which has no fragments: shows the preferences itself.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
