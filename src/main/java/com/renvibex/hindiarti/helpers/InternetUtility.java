/*
 * Reports whether the device currently has a usable network connection; the downloader checks it
 * before each file.
 */
package com.renvibex.hindiarti.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

public class InternetUtility {

	/**
	 * True only when an active network exists and reports both available and connected; otherwise
	 * logs a verbose message and returns false.
	 */
	public static boolean isInternetOn(Context context) {
		boolean isConnected = false;
		// get Connectivity Manager object to check connection
		ConnectivityManager connec = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connec.getActiveNetworkInfo() != null
				&& connec.getActiveNetworkInfo().isAvailable()
				&& connec.getActiveNetworkInfo().isConnected()) {
			isConnected = true;
		} else {
			Log.v("internet", "Internet Connection Not Present");
			isConnected = false;
		}

		return isConnected;
	}

}
