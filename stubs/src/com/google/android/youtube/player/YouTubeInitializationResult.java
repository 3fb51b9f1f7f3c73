// Stand-in for the YouTube Android Player API: YouTubeInitializationResult, with the values the app
// names and a plain AlertDialog as the error dialog.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
	SUCCESS("The YouTube player is ready."),
	SERVICE_MISSING("The YouTube app is missing from this device.");

	private final String m_Message;

	YouTubeInitializationResult(String message) {
		m_Message = message;
	}

	/**
	 * The request code is ignored; the real dialog can use it to start an activity that resolves
	 * the error.
	 */
	public Dialog getErrorDialog(Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage(m_Message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
