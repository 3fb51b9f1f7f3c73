/*
 * Switches the shared log level of Debug when a broadcast arrives: full logging for the enable
 * action, warnings and errors only for the disable action, and no change for any other action.
 */
package com.fenrotix.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DebugReceiver extends BroadcastReceiver{
	public static final String  TAG = "DebugReceiver";
	public final static String ACTION_ENABLE_LOG    		= "com.fenrotix.enable.log";
	public final static String ACTION_DISABLE_LOG    		= "com.fenrotix.disable.log";
	
	@Override
	public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (ACTION_ENABLE_LOG.equals(action)) {
            Debug.setDebugLevel(Log.VERBOSE);
            Debug.d(TAG, "enable log");
		} else if (ACTION_DISABLE_LOG.equals(action)) {
            // This is logged before the level is raised, or this debug line would itself be
            // dropped.
            Debug.d(TAG, "disable log");
			Debug.setDebugLevel(Log.WARN);
		}	
	}
}
