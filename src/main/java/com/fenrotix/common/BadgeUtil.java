/*
 * Reports a count to the launcher by broadcast, naming this package and the class of its launch
 * activity so the launcher knows which icon to badge.
 */
package com.fenrotix.common;

import android.content.Context;
import android.content.Intent;

public class BadgeUtil {
	private static final String TAG = "BadgeUtil";

	/**
	 * Sends the launcher-badge broadcast that launchers supporting badges listen for. It names
	 * this app's launcher activity, whose icon shows the count; 0 clears the badge.
	 */
	public static void setBadge(Context context, int count) {
		String launcherClassName = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName();
		Debug.d(TAG, "setBadge " + count + " on " + launcherClassName);

		// The action and extra keys are a contract with the receiving launcher; launchers that do
		// not register for this action simply receive nothing.
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcherClassName);
		context.sendBroadcast(intent);
	}
}
