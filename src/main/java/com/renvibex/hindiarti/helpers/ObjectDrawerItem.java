/*
 * A mutable pair read by DrawerItemCustomAdapter, which passes icon to setImageResource, so icon
 * must be a drawable resource id.
 */
package com.renvibex.hindiarti.helpers;

/**
 * One row of the drawer or of the download status list: an image resource and its text.
 */
public class ObjectDrawerItem {
	public int icon;
	public String name;

	public ObjectDrawerItem(int icon, String name) {
		this.icon = icon;
		this.name = name;
	}
}
