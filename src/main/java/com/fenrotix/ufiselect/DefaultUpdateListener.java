/*
 * The updater calls onShowUpdateUI or onShowNoUpdateUI after a check. Both use the activity given
 * at construction, and the no-update toast depends on whether enableToast or disableToast was
 * called last.
 */
package com.fenrotix.ufiselect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.fenrotix.common.Debug;
import com.github.snowdream.android.app.updater.AbstractUpdateListener;
import com.github.snowdream.android.app.updater.UpdateInfo;

/**
 * What the updater shows after a check: a dialog offering a newer version, whose update button
 * opens the apk URL, and, only when enabled, a toast saying there is none. ActivityCommon sets the
 * toast on or off for every check.
 */
public class DefaultUpdateListener extends AbstractUpdateListener {
	private static final String TAG = "DefaultUpdateListener";
	private Activity m_Activity;
	/**
	 * Off until enableToast is called, so a check made before either switch stays silent when
	 * there is nothing new.
	 */
	private boolean m_ShowToast = false;

	public DefaultUpdateListener(Activity activity) {
		m_Activity = activity;
	}

	public void enableToast() {
		m_ShowToast = true;
	}

	public void disableToast() {
		m_ShowToast = false;
	}

	@Override
	public void onShowUpdateUI(final UpdateInfo info) {
		Debug.d(TAG, "onShowUpdateUI:" + info.getVersionName() + " " + info.getApkUrl());
		// The title formats update_title with the version name and the message is the update tips.
		// The later button has no listener, so it only closes the dialog.
		new AlertDialog.Builder(m_Activity)
				.setTitle(m_Activity.getString(R.string.update_title, info.getVersionName()))
				.setMessage(info.getUpdateTips())
				.setPositiveButton(R.string.update_download, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The apk URL is handed to whichever app handles ACTION_VIEW for it; this
						// class downloads nothing itself.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getApkUrl()));
						m_Activity.startActivity(intent);
					}
				})
				.setNegativeButton(R.string.update_later, null)
				.show();
	}

	@Override
	public void onShowNoUpdateUI() {
		Debug.d(TAG, "onShowNoUpdateUI");
		if (m_ShowToast) {
			Toast.makeText(m_Activity, R.string.update_no_update, Toast.LENGTH_SHORT).show();
		}
	}
}
