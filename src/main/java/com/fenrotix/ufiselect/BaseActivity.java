/*
 * Gives YouTube-capable activities a shared lifecycle: optional Facebook session handling through
 * a UiLifecycleHelper, a broadcast receiver for updater-failure and unbind events, a
 * RunningTasksCheck registered on the media player bus while resumed, and back-to-page unwinding
 * of the activity stack through activity results. Subclasses decide whether Facebook is used,
 * react to session changes and report their page ID. The helper is created in onCreate, and
 * onResume, onPause, onDestroy and onActivityResult forward to it only while isFacebookEnabled()
 * is true. While casting, volume keys are rerouted to the media player bus.
 */
package com.fenrotix.ufiselect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.fenrotix.common.Debug;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.api.response.BaseResponse;
import com.fenrotix.ufiselect.mediaplayer.MediaPlayerEventBus;
import com.fenrotix.ufiselect.mediaplayer.MediaPlayerService;
import com.fenrotix.ufiselect.popup.SelectWindow;

public abstract class BaseActivity extends YouTubeBaseActivity {
	private static final String TAG = "BaseActivity";
	/**
	 * Codes shared by the page activities; a child started with REQUEST_NEXT_PAGE that returns
	 * RESULT_BACK_TO_PAGE makes onActivityResult unwind further.
	 */
	public static final int REQUEST_NEXT_PAGE = 1;
	public static final int RESULT_BACK_TO_PAGE = 2;
	public static final int RESULT_UPDATE_SCROLL_WITH_DATA = 3;
	public static final int RESULT_UPDATE_SCROLL = 4;
	public static final int RESULT_BOOKMARK_SELECTED = 5;
	/**
	 * Action that opens the unbind dialog; its text is read from the "message" extra.
	 */
	public static final String GCM_UNBIND = "com.fenrotix.ufiselect.gcm.unbind";
	protected RunningTasksCheck m_tasksCheck;
	protected eventBroadcaseReceiver m_EventReceiver;
	protected UiLifecycleHelper m_UiLifecycleHelper;
	protected SelectWindow m_select;
	/**
	 * Used by both the helper and openActiveSession, so every session status change reaches the
	 * subclass's onSessionStateChange.
	 */
	protected Session.StatusCallback m_fb_callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Debug.e(TAG, "onSessionStateChange:" + state.toString());
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The helper only exists when Facebook is enabled, so this check guards against a null
		// field.
		if (isFacebookEnabled()) {
			m_UiLifecycleHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
				@Override
				public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
					Debug.e(TAG, String.format("Error: %s", error.toString()));
				}

				@Override
				public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
					Debug.i(TAG, "Success!");
				}
			});
		}

		Debug.d(TAG, "requestCode:" + requestCode);
		Debug.d(TAG, "resultCode:" + resultCode);

		// Home is the default target, so a missing intent or missing "BacktoPage" extra unwinds
		// toward home.
		int backToPage = Pages.PAGE_HOME;

		if (data != null) {
			backToPage = data.getIntExtra("BacktoPage", Pages.PAGE_HOME);
		}

		int pageid = getPageID();
		Debug.d(TAG, "pageid:" + pageid);

		// Keep unwinding the activity stack until the requested page is reached
		if (requestCode == REQUEST_NEXT_PAGE && resultCode == RESULT_BACK_TO_PAGE && pageid != Pages.PAGE_HOME && pageid != backToPage) {
			// Forwarding the same data lets each finished activity pass the same target down; e.g.
			// with backToPage set to PAGE_CATEGORYITEMLIST, every page above it finishes in turn
			// until the category list receives the result and stops because pageid equals
			// backToPage; the home page never finishes here.
			setResult(RESULT_BACK_TO_PAGE, data);
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isFacebookEnabled()) {
			m_UiLifecycleHelper = new UiLifecycleHelper(this, m_fb_callback);
			m_UiLifecycleHelper.onCreate(savedInstanceState);
		}

		// Registered in onCreate and unregistered in onDestroy, so the receiver stays live while
		// the activity is stopped as well.
		m_EventReceiver = new eventBroadcaseReceiver();
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.github.snowdream.android.app.updater.fail");
		mIntentFilter.addAction(GCM_UNBIND);

		// Only senders holding this app's own signature permission (the app itself) reach the
		// receiver, so another installed app cannot send the unbind action.
		registerReceiver(m_EventReceiver, mIntentFilter, getPackageName() + ".permission.C2D_MESSAGE", null);

		// Created once per activity; it only receives player events between onResume and onPause.
		m_tasksCheck = new RunningTasksCheck(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (isFacebookEnabled()) {
			Session session = Session.getActiveSession();

			// An open or closed session is reported to the subclass on every resume so the screen
			// reflects the current state.
			if (session != null && (session.isOpened() || session.isClosed())) {
				onSessionStateChange(session, session.getState(), null);

				// Reopening, with login UI allowed, happens only while SmartDeviceEx reports the
				// device bound; the else branch applies the same rule when no session has a
				// settled state.
				if (session.isClosed() && SmartDeviceEx.getBindStatus() == SmartDeviceEx.IS_BIND) {
					Session.openActiveSession(this, true, m_fb_callback);
				}
			} else if (SmartDeviceEx.getBindStatus() == SmartDeviceEx.IS_BIND) {
				Session.openActiveSession(this, true, m_fb_callback);
			}

			m_UiLifecycleHelper.onResume();
		}

		MediaPlayerEventBus.register(m_tasksCheck);

		// Runs on every resume with the app ID from resources, whether or not isFacebookEnabled()
		// is true.
		AppEventsLogger.activateApp(this, getString(R.string.applicationId));
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// m_select stays null until an unbind message has been shown, so nothing is dismissed
		// before that.
		if (m_select != null) {
			m_select.dismiss();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		if (isFacebookEnabled()) {
			m_UiLifecycleHelper.onPause();
		}

		// Pairs with the register call in onResume.
		MediaPlayerEventBus.unregister(m_tasksCheck);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (isFacebookEnabled()) {
			m_UiLifecycleHelper.onDestroy();
			m_UiLifecycleHelper = null;
		}

		unregisterReceiver(m_EventReceiver);

		MediaPlayerEventBus.unregister(m_tasksCheck);
		MediaPlayerEventBus.clearSkipMethodVerifications();
		m_tasksCheck = null;
	}

	@Override
	public void onBackPressed() {
		// RESULT_OK never equals RESULT_BACK_TO_PAGE, so pressing back stops any unwinding at the
		// previous activity.
		setResult(RESULT_OK);
		finish();
	}

	public void showToast(BaseResponse result) {
		ActivityCommon.ShowErrorToast(this, result);
	}
	
	public void showUpdateToast() {
		ActivityCommon.ShowErrorToast(this, getString(R.string.autoupdate_error));
	}
	
	/**
	 * The confirm button clears the saved category type list, closes any active Facebook session
	 * and clears its token, then starts SplashActivity with Notification set to false and finishes
	 * this activity. The listener dismisses through the m_select field, which is assigned before
	 * the window is shown.
	 */
	private void showUnbindMessage(String message) {
		final String packageName = getPackageName();
		
		m_select = new SelectWindow(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_select.dismiss();
				
				SmartDeviceEx.saveCategoryTypeList(getApplicationContext(), "");
				
				Session session = Session.getActiveSession();
				
				if (session != null) {
					session.closeAndClearTokenInformation();
				}

				Intent unbind = new Intent();
				unbind.setClassName(packageName, "com.fenrotix.ufiselect.SplashActivity");	
				unbind.putExtra("Notification", false);
				startActivity(unbind);
				finish();
			}
		});
		
		m_select.show(message, 0, R.drawable.btn_confirm_mb);
	}
	
	/**
	 * An inner class, so onReceive can call the enclosing activity's toast and dialog methods.
	 */
	public class eventBroadcaseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Debug.d(TAG, "eventBroadcaseReceiver action=" + action);

			if (action.equals("com.github.snowdream.android.app.updater.fail")) {
				showUpdateToast();
			} else if (action.equals(GCM_UNBIND)) {
				// The dialog text comes from the broadcast's "message" extra.
				String Message = intent.getExtras().getString("message");
				showUnbindMessage(Message);
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Stays true for the handled volume keys, which reports them as consumed so they never
		// reach the default dispatch.
		boolean result = true;

		if (!MediaPlayerService.isChromeCastEnabled()) {
			result = super.dispatchKeyEvent(event);
		} else {
			int action = event.getAction();
			int keyCode = event.getKeyCode();

			// While casting, volume keys control the remote player instead of the device
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				// Only the key-down posts an event, so one press changes the remote volume once;
				// the key-up is just logged.
				if (action == KeyEvent.ACTION_DOWN) {
					MediaPlayerEventBus.postEvent(MediaPlayerEventBus.MP_EVENT_KEYCODE_VOLUME_UP);
				} else
					Debug.e(TAG, "dispatchKeyEvent - volume up");

				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (action == KeyEvent.ACTION_DOWN) {
					MediaPlayerEventBus.postEvent(MediaPlayerEventBus.MP_EVENT_KEYCODE_VOLUME_DOWN);
				} else
					Debug.e(TAG, "dispatchKeyEvent - volume down");

				break;

			default:
				result = super.dispatchKeyEvent(event);
				break;
			}
		}

		return result;
	}

	/**
	 * Must give the same answer throughout the lifecycle, because the helper is created only when
	 * this returns true and later callbacks use it under the same check.
	 */
	protected abstract boolean isFacebookEnabled();

	protected abstract void onSessionStateChange(Session session, SessionState state, Exception exception);

	protected abstract int getPageID();
}
