/*
 * Shows the adapter handed in by setAdapter in a ListView that is the root of
 * fragment_download_status.
 */
package com.renvibex.hindiarti.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renvibex.hindiarti.R;
import com.renvibex.hindiarti.adapters.DrawerItemCustomAdapter;

/**
 * Lists every god with whether its music file is downloaded.
 */
public class DownloadStatusFragment extends Fragment {
	private DrawerItemCustomAdapter adapter;

	/**
	 * The adapter is read only in onCreateView, so this must be called before the view is made; a
	 * later call shows nothing new until the view is made again.
	 */
	public void setAdapter(DrawerItemCustomAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ListView list = (ListView) inflater.inflate(
				R.layout.fragment_download_status, container, false);
		list.setAdapter(adapter);
		return list;
	}
}
