/*
 * Plain holder read by uNotificationManager. Nothing is checked, and an unset priority stays 0,
 * PRIORITY_DEFAULT.
 */
package com.fenrotix.notificationmanager.data;

/**
 * What uNotificationManager.sendNotifyBroadcast shows: the text and a Notification.PRIORITY_*
 * value (-2 to 2).
 */
public class NotificationBuilder {
	private String m_ContentText;
	private int m_Priority;

	public void setContentText(String contentText) {
		m_ContentText = contentText;
	}

	public String getContentText() {
		return m_ContentText;
	}

	public void setPriority(int priority) {
		m_Priority = priority;
	}

	public int getPriority() {
		return m_Priority;
	}
}
