// Stand-in for the snowdream android-autoupdater: UpdateManager. check fetches the check URL on a
// thread of its own, reads the XML update info (<info> with packageName, versionCode, versionName,
// apkUrl, updateTips), checks the package name when asked and compares the version code with the
// installed one; on the main looper it tells the listener whether there is an update, or, when
// anything fails, sends the broadcast ACTION_FAIL.
package com.github.snowdream.android.app.updater;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.fenrotix.common.Debug;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateManager {
	private static final String TAG = "UpdateManager";
	private static final String ACTION_FAIL = "com.github.snowdream.android.app.updater.fail";

	private final Handler m_Handler = new Handler(Looper.getMainLooper());

	public UpdateManager(Context context) {
	}

	public void check(final Context context, final UpdateOptions options, final AbstractUpdateListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final UpdateInfo info = fetch(options.getCheckUrl());
					if (options.shouldCheckPackageName() && !context.getPackageName().equals(info.getPackageName()))
						throw new IllegalStateException("update info for package " + info.getPackageName());
					final int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					m_Handler.post(new Runnable() {
						@Override
						public void run() {
							if (info.getVersionCode() > installed)
								listener.onShowUpdateUI(info);
							else
								listener.onShowNoUpdateUI();
						}
					});
				} catch (Exception e) {
					Debug.d(TAG, "update check failed", e);
					m_Handler.post(new Runnable() {
						@Override
						public void run() {
							context.sendBroadcast(new Intent(ACTION_FAIL));
						}
					});
				}
			}
		}).start();
	}

	private static UpdateInfo fetch(String checkUrl) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(checkUrl).openConnection();
		try {
			InputStream in = connection.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "info");
			UpdateInfo info = new UpdateInfo();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String name = parser.getName();
				String text = parser.nextText().trim();
				if ("packageName".equals(name))
					info.setPackageName(text);
				else if ("versionCode".equals(name))
					info.setVersionCode(Integer.parseInt(text));
				else if ("versionName".equals(name))
					info.setVersionName(text);
				else if ("apkUrl".equals(name))
					info.setApkUrl(text);
				else if ("updateTips".equals(name))
					info.setUpdateTips(text);
			}
			return info;
		} finally {
			connection.disconnect();
		}
	}
}
