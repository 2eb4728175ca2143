/*
 * Puts a new PrefsFragment into the window's own content view with the framework fragment manager,
 * not the support one, so no layout file is needed.
 */
package com.renvibex.hindiarti.fragments;

import android.app.Activity;
import android.os.Bundle;

/**
 * The settings screen from API 11: shows PrefsFragment.
 */
public class SettingsActivity2 extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new PrefsFragment()).commit();
	}
}
