/*
 * Serves as the launch screen: it either forwards at once to the main or guide screen when the
 * application is already loaded, or plays a one-shot splash animation while registering the
 * device. registerGCM gets a push registration id on a background thread when none is stored, then
 * doSdRegister posts the device registration and, on success, stores the returned settings and
 * sets isSdRegisterReady. When the animation ends, delayStart polls that flag every 500 ms; once
 * it is set, the application is marked loaded and the screen forwards, and after too many misses a
 * popup offers a retry or the system settings. Request failures reported over the event bus are
 * shown as auto-dismissing messages.
 */
package com.fenrotix.ufiselect;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.fenrotix.common.AndroidUtil;
import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.common.UfiSelectApplication;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.response.SdRegisterResponse;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;

import java.io.IOException;

public class SplashActivity extends Activity implements View.OnClickListener{
	private static final String TAG = "SplashActivity";
	private ImageView m_imageview = null;
	private SharedPreferences m_preferences;
	/**
	 * Set by the registration response callback and read by the delayStart poll; it stays false
	 * when registration fails.
	 */
	private boolean isSdRegisterReady = false;
	private UfiSelectApplication m_application;
	/**
	 * Created by showPopup and dismissed on back press or destroy.
	 */
	PopupWindow m_PopupWindow = null;
	private GoogleCloudMessaging m_GCM;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// Needed so onEventMainThread receives messages; onDestroy unregisters.
		EventManager.register(this);

		m_imageview = (ImageView) findViewById(R.id.splash_image);
		m_imageview.setVisibility(View.GONE);

		// Debug
		PackageManager packageManager = getPackageManager();
		Intent launch_intent = packageManager.getLaunchIntentForPackage(getPackageName());
		ComponentName componentInfo = launch_intent.getComponent();
		Debug.d(TAG,"Entry:" + componentInfo.getClassName());

		m_preferences = getSharedPreferences("setting", MODE_PRIVATE);
		m_application = (UfiSelectApplication) this.getApplication();
		boolean isNotification = getIntent().getBooleanExtra("Notification", false);
		getIntent().getStringExtra("msg");
		String status = getIntent().getStringExtra("status");

		Debug.d(TAG, "status:" + status);

		// isLoad becomes true only in delayStart after a successful registration, so later
		// launches skip both the animation and the registration.
		if(m_application.isLoad()){
			if(isNotification){
				// A "broadcast" notification refreshes the hot bookmark and user lists, and
				// "mailboxUpdate" refreshes the mail count, before the screen forwards.
				if(status.equals("broadcast")){
					ShareMuchData.getHotBookmark();
					ShareMuchData.getHotUser();
				}else if(status.equals("mailboxUpdate")){
					ShareMuchData.startUpdateMailCount();
				}
			}

			// Without the stored flag the default false sends a first run to the user guide.
			if(m_preferences.getBoolean("guide_viewed",false)){
				goToMain();
			}else {
				goToIntro();
			}
		}else {
			registerGCM();
			m_imageview.setVisibility(View.VISIBLE);
			// Summing every frame's duration times the first poll to the end of the animation,
			// e.g. 10 frames of 100 ms post delayStart after 1000 ms.
			AnimationDrawable animationDrawable = (AnimationDrawable) m_imageview.getDrawable();
			int frameCount = animationDrawable.getNumberOfFrames();
			int duration = 0;
			for(int i=0;i<frameCount;i++){
				duration += animationDrawable.getDuration(i);
			}
			animationDrawable.setOneShot(true);
			animationDrawable.start();
			m_imageview.postDelayed(delayStart, duration);
		}
	}

	private void goToMain(){
		doStartActivity(CategoryActivity.class);
		finish();
	}

	private void goToIntro(){
		doStartActivity(UserGuideActivity.class);
		finish();
	}

	/**
	 * The share link is copied to the next screen only when it is present and non-empty.
	 */
	private void doStartActivity(Class<?> cls) {
		String ShareFrom3rdPartyLink = "";
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			ShareFrom3rdPartyLink = bundle.getString("ShareFrom3rdPartyLink");
		}

		Intent intent = new Intent(this, cls);
		if(ShareFrom3rdPartyLink != null && !ShareFrom3rdPartyLink.isEmpty()) {
			intent.putExtra("ShareFrom3rdPartyLink", ShareFrom3rdPartyLink);
		}
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		if(m_PopupWindow != null){
			m_PopupWindow.dismiss();
			m_PopupWindow = null;
		}
		// Stop the registration polling, so it opens no screen after the splash has left.
		m_imageview.removeCallbacks(delayStart);

		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventManager.unregister(this);
		// Retry and the return from the settings finish with the popup still up.
		if(m_PopupWindow != null){
			m_PopupWindow.dismiss();
		}
	}

	/**
	 * Never reset within this instance; a retry starts a new instance, which begins at zero again.
	 */
	private int m_timeout_count = 0;
	// Waits for the device registration, giving up with an error popup after a few retries
	private Runnable delayStart = new Runnable(){
		public void run(){
			// Counts 0 to 4 each repost after 500 ms, so the sixth run sees 5 and shows the error,
			// about 2.5 s after the animation ends.
			if(m_timeout_count > 4){
				showNetworkErrMsg();
			}else {
				if(!isSdRegisterReady){
					m_imageview.postDelayed(delayStart, 500);
					m_timeout_count++;
				}else{
					// Marked before forwarding so any later creation of this screen takes the
					// quick path in onCreate.
					m_application.setIsLoad(true);
					if(m_preferences.getBoolean("guide_viewed",false)){
						goToMain();
					}else{
						goToIntro();
					}
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result, including the return from the settings opened by onClick, closes the splash.
		finish();
	}

	private void doSdRegister(){
		Debug.d(TAG, "doSdRegister");

		ShareMuchClient.sd_register2(new IHttpPostListener(){
			@Override
			public void onResponse(String response) {
				Debug.d(TAG, "doSdRegister response=" + response);
				SdRegisterResponse res = ResponseParser.parseSdRegister(response);
				// On failure nothing is stored and the flag stays false, so the poll runs out and
				// the error popup appears.
				if(res.isSuccess()) {
					SmartDeviceEx.setOwnerId(getApplicationContext(), res.userId);
					SmartDeviceEx.setBindStatus(getApplicationContext(), res.bindStatus);
					// The server sends background play as a number; only the value 1 enables it.
					SmartDeviceEx.setBackgroundPlayStatus(res.backgroundPlayStatus == 1);
					SmartDeviceEx.setAppUpdateMethod(res.appUpdateMethod);
					SmartDeviceEx.setGooglePlayForStandardPackageName(getApplicationContext(), res.googlePlayForStandardPackage);
					SmartDeviceEx.setGooglePlayForLitePackageName(getApplicationContext(), res.googlePlayForLitePackage);
					isSdRegisterReady = true;
					ShareMuchData.getHotBookmark();
					ShareMuchData.getHotUser();
					ShareMuchData.getMyFollow(null);
					ShareMuchData.getMyBookmark();
					ShareMuchData.startUpdateMailCount();
				}
			}
		});
	}

	public void showPopup(){
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.dialog_select_network, null);
		Button m_btn = (Button) popupView.findViewById(R.id.dialog_select_left);
		m_btn.setOnClickListener(this);
		m_btn = (Button) popupView.findViewById(R.id.dialog_select_right);
		m_btn.setOnClickListener(this);
		TextView m_text = (TextView) popupView.findViewById(R.id.dialog_select_text);
		m_text.setText(getText(R.string.error_code_no_connect));
		// Fills the whole screen, anchored to the window's root view.
		m_PopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		m_PopupWindow.setFocusable(true);
		m_PopupWindow.setOutsideTouchable(true);
		m_PopupWindow.showAtLocation(this.getWindow().getDecorView().getRootView(), Gravity.CENTER, 0, 0);
	}

	private void showNetworkErrMsg(){
		m_imageview.postDelayed(new Runnable(){
			public void run(){
				showPopup();
			}
		}, 100);
	}

	private void registerGCM(){
		// With a stored push id registration goes straight to the server; otherwise an id is
		// requested off the main thread first.
		if(!SmartDeviceEx.getInstance().mGCMid.isEmpty()) {
			doSdRegister();
		} else {
			new AsyncTask<Void, String, String>() {
				@Override
				protected String doInBackground(Void... params) {
					//register to GCM

					try {
						if (m_GCM == null) {
							m_GCM = GoogleCloudMessaging.getInstance(getApplicationContext());
						}

						// An IOException is only logged and onPostExecute still calls
						// doSdRegister, so the server registration is attempted even without a new
						// id.
						String strRegId = m_GCM.register("YOUR_GCM_SENDER_ID");
						Debug.d(TAG, "Device registered, registration id=" + strRegId);
						SmartDeviceEx.updateGcmId(strRegId);
					} catch (IOException ex) {
						Debug.d(TAG, "Error :" + ex.getMessage());
					}
					return null;
				}

				@Override
				protected void onPostExecute(String msg) {

					doSdRegister();
				}
			}.execute();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dialog_select_left:
				// Retry restarts this screen with the same intent, giving a fresh poll count and,
				// while the application is not loaded, a new registration.
				Intent intent = getIntent();
				finish();
				startActivity(intent);
				break;
			case R.id.dialog_select_right:
				// Opened for a result so that onActivityResult finishes the splash when the user
				// comes back; without the settings package the button does nothing.
				if(AndroidUtil.checkPackageInstall(this, "com.android.settings")) {
					// Specify Android's Settings intent
					Intent settingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);

					startActivityForResult(settingsIntent, 0);
				}
				break;
			default:
				break;
		}
	}

	public void onEventMainThread(MessageEvent event) {
		Debug.d("HistoryActivity", "EventBus Receive Msg: " +  event.getMessage());

		switch(event.getMessage()) {
			// request failure reported by the client
			case MessageEvent.ERROR_TOAST:
				// The numeric error code is appended to the connection error text.
				int error_code = event.getData().getInt("error_code");
				String error_string = getString(R.string.error_code_connect) + error_code;
				ActivityCommon.showAutoDismissMessage(this,error_string);
				break;
			default:
				break;
		}
	}
}
