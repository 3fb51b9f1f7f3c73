/*
 * Answers two device questions through system services: whether one of this app's services is
 * running, by scanning ActivityManager's running-service list, and whether a package is installed,
 * by asking PackageManager for its info. Both log the answer.
 */
package com.fenrotix.common;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class AndroidUtil {
	private static final String TAG = "AndroidUtil";

	/**
	 * True when a service of this app with the given class is running. The service is matched by
	 * its component name, built from the context's package and the class.
	 */
	public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
		ComponentName component = new ComponentName(context, serviceClass);
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for the whole list, so a match is never cut off by a limit.
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (component.equals(info.service)) {
				Debug.d(TAG, "isServiceRunning " + serviceClass.getName() + ": true");
				return true;
			}
		}
		Debug.d(TAG, "isServiceRunning " + serviceClass.getName() + ": false");
		return false;
	}

	/**
	 * True when the package is installed on this device.
	 */
	public static boolean checkPackageInstall(Context context, String packageName) {
		try {
			// Flags 0 asks for basic info only. The value is discarded, because only whether
			// NameNotFoundException is thrown matters.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e) {
			Debug.d(TAG, "checkPackageInstall " + packageName + ": not installed");
			return false;
		}
	}
}
