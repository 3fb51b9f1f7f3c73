/*
 * Builds a NotificationBuilder carrying only the given text and low priority, then hands it to a
 * new uNotificationManager, which sends it as a notification broadcast.
 */
package com.fenrotix.util;

import android.content.Context;

import com.fenrotix.notificationmanager.data.NotificationBuilder;
import com.fenrotix.notificationmanager.libs.uNotificationManager;

public class Notification {
	public static void showToast(Context context, String content){
		NotificationBuilder nb = new NotificationBuilder();
		uNotificationManager notification = new uNotificationManager(context);
	    nb.setContentText(content);
	    nb.setPriority(android.app.Notification.PRIORITY_LOW);
		notification.sendNotifyBroadcast(nb);
	}	
}
