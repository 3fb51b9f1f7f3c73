/*
 * Gives FragmentActivity subclasses a shared lifecycle: optional Facebook session tracking through
 * a UiLifecycleHelper, a RunningTasksCheck registered on the media player bus between onResume and
 * onPause, and back-to-page unwinding of the activity stack using BaseActivity's request and
 * result codes. Subclasses supply isFacebookEnabled, onSessionStateChange and getPageID. The
 * helper only exists when isFacebookEnabled() is true, so each lifecycle method checks that before
 * using it.
 */
package com.fenrotix.ufiselect;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.fenrotix.common.Debug;
import com.fenrotix.ufiselect.mediaplayer.MediaPlayerEventBus;

public abstract class BaseFragmentActivity extends FragmentActivity {
	private static final String TAG = "BaseFragmentActivity";
	protected RunningTasksCheck m_tasksCheck;
	protected UiLifecycleHelper m_UiLifecycleHelper;
	/**
	 * Shared by the helper and openActiveSession, so all session status changes reach the
	 * subclass.
	 */
	protected Session.StatusCallback m_fb_callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Debug.e(TAG, "onSessionStateChange:" + state.toString());
			onSessionStateChange(session, state, exception);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isFacebookEnabled()) {
			m_UiLifecycleHelper = new UiLifecycleHelper(this, m_fb_callback);
			m_UiLifecycleHelper.onCreate(savedInstanceState);
		}

		m_tasksCheck = new RunningTasksCheck(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (isFacebookEnabled()) {
			Session session = Session.getActiveSession();
			
			if (session != null && (session.isOpened() || session.isClosed())) {
				onSessionStateChange(session, session.getState(), null);
			
				// A closed session is reopened, with login UI allowed, without any bind-status
				// check; when there is no active session nothing is opened.
				if (session.isClosed()) {
					Session.openActiveSession(this, true, m_fb_callback);
				}
			}
			
			m_UiLifecycleHelper.onResume();
		}
		
		MediaPlayerEventBus.register(m_tasksCheck);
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

		MediaPlayerEventBus.unregister(m_tasksCheck);
		MediaPlayerEventBus.clearSkipMethodVerifications();
		m_tasksCheck = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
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

		// Home is the default target when the intent or its "BacktoPage" extra is missing.
		int backToPage = Pages.PAGE_HOME;

		if (data != null) {
			backToPage = data.getIntExtra("BacktoPage", Pages.PAGE_HOME);
		}

		int pageid = getPageID();
		Debug.d(TAG, "pageid:" + pageid);

		// Keep unwinding the activity stack until the requested page is reached
		if (requestCode == BaseActivity.REQUEST_NEXT_PAGE && resultCode == BaseActivity.RESULT_BACK_TO_PAGE && pageid != Pages.PAGE_HOME && pageid != backToPage) {
			// Passing the same data down makes each activity above the target finish in turn; the
			// chain stops at the target page or at home.
			setResult(BaseActivity.RESULT_BACK_TO_PAGE, data);
			finish();
		}
	}
	
	/**
	 * Must give the same answer throughout the lifecycle, since the helper is created only when
	 * this returns true.
	 */
	protected abstract boolean isFacebookEnabled();
	protected abstract void onSessionStateChange(Session session, SessionState state, Exception exception);
	protected abstract int getPageID();
}
