/*
 * Reports the type of the active network, or TYPE_NOT_CONNECTED, by asking ConnectivityManager for
 * the active NetworkInfo.
 */
package com.fenrotix.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	private static final String TAG = "NetworkUtil";
	/**
	 * Returned when there is no connected active network. Any other value is the
	 * ConnectivityManager TYPE_* of the active network, and those are all 0 or more.
	 */
	public static final int TYPE_NOT_CONNECTED = -1;

	public static int getConnectivityStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A network that exists but is still connecting counts as not connected. Connected Wi-Fi
		// returns TYPE_WIFI (1) and connected mobile returns TYPE_MOBILE (0).
		if (activeNetwork != null && activeNetwork.isConnected()) {
			return activeNetwork.getType();
		}
		Debug.d(TAG, "not connected");
		return TYPE_NOT_CONNECTED;
	}
}
