// Stand-in for Google Play services GCM: GoogleCloudMessaging. register hands out one registration
// token per process (the app stores it itself); getMessageType reads the pushed intent's type.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging s_Instance;

	private String m_RegistrationId;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (s_Instance == null)
			s_Instance = new GoogleCloudMessaging();
		return s_Instance;
	}

	/**
	 * Ignores the sender IDs and never throws; the real call blocks on the network and can fail
	 * with IOException.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (m_RegistrationId == null)
			m_RegistrationId = "standin-" + UUID.randomUUID().toString();
		return m_RegistrationId;
	}

	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra("message_type");
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}
}
