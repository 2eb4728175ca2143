/*
 * Inflates the fixed fragment_donate layout with no state or handlers; attachToRoot is false
 * because the fragment manager adds the returned view to the container itself.
 */
package com.renvibex.hindiarti.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvibex.hindiarti.R;

/**
 * Asks for a donation. Nothing is bought or checked here.
 */
public class DonateFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_donate, container, false);
	}
}
