/*
 * Turns an ObjectDrawerItem array into list rows: each row is inflated from the layout id kept by
 * the constructor, or reused from convertView, and then given the item's icon resource and name.
 * The layout must contain imageViewIcon and textViewName.
 */
package com.renvibex.hindiarti.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvibex.hindiarti.R;
import com.renvibex.hindiarti.helpers.ObjectDrawerItem;

/**
 * Rows inflated from the given layout, each showing an item's image and text.
 */
public class DrawerItemCustomAdapter extends ArrayAdapter<ObjectDrawerItem> {
	private final int layoutResourceId;

	public DrawerItemCustomAdapter(Context context, int layoutResourceId,
			ObjectDrawerItem[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A reused row is rewritten in full below, so nothing from its previous item stays on it.
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(layoutResourceId,
					parent, false);
		}
		ObjectDrawerItem item = getItem(position);
		((ImageView) row.findViewById(R.id.imageViewIcon))
				.setImageResource(item.icon);
		((TextView) row.findViewById(R.id.textViewName)).setText(item.name);
		return row;
	}
}
