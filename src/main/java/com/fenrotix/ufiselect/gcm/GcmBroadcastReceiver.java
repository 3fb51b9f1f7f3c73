/*
 * Handles incoming cloud-messaging intents. For a RECEIVE intent it sorts by message type, and
 * only when both the app's push setting and the device's receive setting are on does it dispatch
 * on the "status" extra: a badge update plus notification, an app-level broadcast, or a plain
 * notification. onReceive stores the context in mContext, which sendNotification and
 * sendUpdateNotification read, so both work only after onReceive has run. Both builders clear this
 * app's notifications and post under the one fixed NOTIFICATION_ID, so at most one of them is
 * visible. REGISTRATION intents are only logged.
 */
package com.fenrotix.ufiselect.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.fenrotix.common.BadgeUtil;
import com.fenrotix.common.Debug;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.R;
import com.fenrotix.ufiselect.SettingActivity;
import com.fenrotix.ufiselect.SplashActivity;

public class GcmBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "GcmBroadcastReceiver";
	/**
	 * Shared id for every notification posted here, so posting again replaces the previous one.
	 */
	public static final int NOTIFICATION_ID = 1;

	private NotificationManager mNotificationManager;
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {		
		Log.i("GcmBroadcastReceiver", "GcmBroadcastReceiver:" + intent.getAction());

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

		// Kept in a field because the notification methods build their intents and look up the
		// notification service from it.
		mContext = context;

		if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			// Error and deleted-message types are only logged; any other type goes on to the
			// settings check below.
			String messageType = gcm.getMessageType(intent);
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Debug.d(TAG, "Send error: " + intent.getExtras().toString());				
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Debug.d(TAG, "Deleted messages on server: " + intent.getExtras().toString());
			} else if (SettingActivity.getSettingPushNotification(mContext) && SmartDeviceEx.getReceiveGCMSetting(mContext)) {

				String status = intent.getStringExtra("status");
				String msg = intent.getStringExtra("message");
				Debug.d(TAG, "status:" + status);
				Debug.d(TAG, "message:" + msg);

				Debug.d(TAG, "string:" + intent.getExtras().toString());

				// Without a status the method returns here, before setResultCode is reached.
				if(status == null)
					return;
				if(status.equals("mailboxUpdate")){
					String str = intent.getStringExtra("badge");
					// Stays 0 when the badge extra is missing or not a number, since parseInt
					// throws and the empty catch leaves the value unchanged.
					int count=0;
					try{
						count = Integer.parseInt(str);
					}catch (Exception e){}
					Debug.d(TAG, "badge:" + str);

					// Badge and notification are applied only while the device reports IS_BIND;
					// otherwise a mailbox update changes nothing.
					if(SmartDeviceEx.getBindStatus()==SmartDeviceEx.IS_BIND) {
						BadgeUtil.setBadge(context, count);
						sendNotification(msg, status);
					}
				}else if(status.equals("broadcast") && msg.equals("Hot list message")){
					// Hot-list broadcasts are relayed as an app-level broadcast with no extras
					// instead of a notification.
					Intent it = new Intent("com.fenrotix.ufiselect.gcm.update.hotlist");
					mContext.sendBroadcast(it);
				}else if(status.equals("update")){
					// update messages are ignored
				}else if(status.equals("deviceUnbind")){
					// Unbind events are passed on as a broadcast carrying the text under
					// "message".
					Intent it = new Intent("com.fenrotix.ufiselect.gcm.unbind");
					it.putExtra("message", msg);
					mContext.sendBroadcast(it);
				}else {
					// Any status not matched above becomes a notification that carries that
					// status.
					sendNotification(msg, status);
				}
			}
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			Debug.d(TAG, "com.google.android.c2dm.intent.REGISTRATION");
		}
		// Marks the ordered broadcast as handled.
		setResultCode(Activity.RESULT_OK);


	}

	private void sendNotification(String msg, String status)
	{
		mNotificationManager = (NotificationManager)
				mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		// Current time in milliseconds cast to int, so calls made at different times use different
		// request codes and each PendingIntent keeps its own extras.
		int requestID = (int) System.currentTimeMillis();

		Intent intent = new Intent(mContext, SplashActivity.class);
		// These extras carry the notification's status and text to SplashActivity when the
		// notification is tapped.
		intent.putExtra("Notification", true);
		intent.putExtra("status", status);
		intent.putExtra("msg", msg);
		intent.setFlags(83918848);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, requestID, intent,
				83918848);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(mContext)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle("Sharemuch")
				.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(msg))
						.setContentText(msg);

		mBuilder.setContentIntent(contentIntent);

		Notification notification = mBuilder.build();
		// Flags are OR-ed in after build() so they add to whatever the builder set; auto-cancel
		// removes the notification when it is tapped.
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// cancelAll clears every notification from this app before posting, so only the newest one
		// remains.
		mNotificationManager.cancelAll();
		mNotificationManager.notify(NOTIFICATION_ID,notification);
	}

	private void sendUpdateNotification(String msg)
	{
		mNotificationManager = (NotificationManager)
				mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		int requestID = (int) System.currentTimeMillis();

		final String appPackageName = mContext.getPackageName();

		// Opens this package's store listing through the market: URI scheme.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));

		PendingIntent contentIntent = PendingIntent.getActivity(mContext, requestID, intent,
				83918848);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(mContext)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle("Sharemuch")
				.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(msg))
						.setContentText(msg);

		mBuilder.setContentIntent(contentIntent);

		Notification notification = mBuilder.build();
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		mNotificationManager.cancelAll();
		mNotificationManager.notify(NOTIFICATION_ID,notification);
	}
}
