/*
 * Posts one notification at a time from a NotificationBuilder. On API 26 and up it first creates a
 * channel whose id comes from the importance derived from the builder's priority. It then builds
 * with the small icon, text and priority and posts under a fixed id.
 */
package com.fenrotix.notificationmanager.libs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.fenrotix.common.Debug;
import com.fenrotix.notificationmanager.data.NotificationBuilder;
import com.fenrotix.ufiselect.R;

public class uNotificationManager {
	private static final String TAG = "uNotificationManager";
	private static final String CHANNEL_NAME = "Sharemuch";
	/**
	 * Each notification replaces the one shown before it.
	 */
	private static final int NOTIFICATION_ID = 2;
	private Context m_Context;
	private NotificationManager m_NotificationManager;

	public uNotificationManager(Context context) {
		m_Context = context;
		m_NotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Shows the builder's text as a notification. From API 26 it goes to a channel whose importance
	 * matches the builder's priority (PRIORITY_LOW -1 gives IMPORTANCE_LOW, and so on).
	 */
	public void sendNotifyBroadcast(NotificationBuilder nb) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// IMPORTANCE_DEFAULT is 3, so priorities -2 to 2 give importances 1 to 5; an unset
			// priority of 0 gives 3 and the channel id "notify_3".
			int importance = NotificationManager.IMPORTANCE_DEFAULT + nb.getPriority();
			String channelId = "notify_" + importance;
			// Creating a channel whose id already exists does not add a second one, so each
			// importance keeps a single channel.
			m_NotificationManager.createNotificationChannel(new NotificationChannel(channelId, CHANNEL_NAME, importance));
			builder = new Notification.Builder(m_Context, channelId);
		}
		else {
			builder = new Notification.Builder(m_Context);
		}
		builder.setSmallIcon(R.drawable.ic_notification)
				.setContentText(nb.getContentText())
				.setPriority(nb.getPriority());
		Debug.d(TAG, "sendNotifyBroadcast " + nb.getContentText());
		m_NotificationManager.notify(NOTIFICATION_ID, builder.build());
	}
}
