/*
 * Shows and edits the app's playback and notification preferences, all kept in the private
 * SharedPreferences file named "setting". onCreate binds the buttons and switches to onClick, then
 * the display methods read the stored values, highlight the saved play mode and set the switch
 * images. They also copy the three switch states into the m_Enable fields. onClick later flips
 * those fields and writes them straight back with commit, so the fields must be loaded first for a
 * tap to invert the stored value. Static getters let other code read the same keys with the same
 * defaults, and several buttons hand off to SmartDeviceEx, ShareMuchClient, popups or other
 * activities.
 */
package com.fenrotix.ufiselect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.Behavior;
import com.fenrotix.ufiselect.api.response.SdRegisterResponse;
import com.fenrotix.ufiselect.popup.AboutWindow;
import com.fenrotix.ufiselect.popup.InputTextWindow;
import com.fenrotix.ufiselect.provider.DbUtility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Play-mode codes stored as an int under the "play" key; getSettingPlayModeValue falls back to
	 * PLAY_MODE_ONE when nothing has been saved.
	 */
	public static final int PLAY_MODE_ONE = 1;
	public static final int PLAY_MODE_ONE_LOOP = 2;
	public static final int PLAY_MODE_CONTINUE = 3;
	public static final int PLAY_MODE_CONTINUE_LOOP = 4;
	public static final int PLAY_MODE_RANDOM = 5;
	private Button play1, play2, play3, play4, play5;
	/**
	 * In-memory copies of the three switch preferences; they start true to match the getters'
	 * defaults and are overwritten from storage in onCreate.
	 */
	private Boolean m_EnableBackgroupPlay = true;
	private Boolean m_EnableVideoPlayContinue = true;
	private Boolean m_EnablePushNotification = true;
	private ImageView videoPlayContinue, backgroupPlayImg, push;
	private static final String TAG="SettingActivity";
	private Handler myHandler;
	private Button fanpage, feedback, about, rating, intro,update;
	/**
	 * Kept as a field so the dialog_msg_btn_ok case can read the typed text after the popup was
	 * opened by the feedback case.
	 */
	private InputTextWindow m_MsgWindow;
	/**
	 * Taps on the switch_server button since the last switch; it goes back to 0 on the fifth tap.
	 */
	private int count=0;
	@Override
	protected int getPageID(){
		return Pages.PAGE_SETTING;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		CustomActionBar ABar = new CustomActionBar(this, getActionBar(),R.layout.actionbar_only_back_title);
		ABar.setTitle(getString(R.string.setting));
		ABar.show(this);

		play1 = (Button) findViewById(R.id.play_mode_1);
		play1.setOnClickListener(this);
		play2 = (Button) findViewById(R.id.play_mode_2);
		play2.setOnClickListener(this);
		play3 = (Button) findViewById(R.id.play_mode_3);
		play3.setOnClickListener(this);
		play4 = (Button) findViewById(R.id.play_mode_4);
		play4.setOnClickListener(this);
		play5 = (Button) findViewById(R.id.play_mode_5);
		play5.setOnClickListener(this);
		fanpage = (Button) findViewById(R.id.fanpage);
		fanpage.setOnClickListener(this);
		feedback = (Button) findViewById(R.id.feedback);
		feedback.setOnClickListener(this);

		about = (Button) findViewById(R.id.about);
		about.setOnClickListener(this);
		rating = (Button) findViewById(R.id.rating);
		// Rating starts dimmed and without a click listener; only the update-method check at the
		// end of onCreate restores full opacity and wires it up.
		rating.setAlpha((float) 0.3);
		intro = (Button) findViewById(R.id.introduction);
		intro.setOnClickListener(this);
		update = (Button) findViewById(R.id.update);
		update.setOnClickListener(this);
		videoPlayContinue = (ImageView) findViewById(R.id.enable_video_continue);
		videoPlayContinue.setOnClickListener(this);
		backgroupPlayImg = (ImageView) findViewById(R.id.enable_play_backgroud);
		backgroupPlayImg.setOnClickListener(this);
		push = (ImageView) findViewById(R.id.enable_gcm);
		push.setOnClickListener(this);
		Button switch_server = (Button) findViewById(R.id.switch_server);
		switch_server.setOnClickListener(this);
		
		// These must run before any click, because the switch cases in onClick invert the m_Enable
		// fields rather than rereading storage.
		displaySettingPlayMode();
		displaySettingVideoPlayContinueImage();
		displaySettingPushNotificationImage();
		displaySettingBackgroupPlayImage();
		
		Debug.d(TAG,"SmartDeviceEx.AppUpdateMethod= "+SmartDeviceEx.getAppUpdateMethod());
		Debug.d(TAG,"SmartDeviceEx.BackgroundPlayStatus= "+ SmartDeviceEx.getBackgroundPlayStatus());
		// The background-play row and its title are shown, or removed from the layout with GONE,
		// according to a device flag from SmartDeviceEx, regardless of the stored backgroup_play
		// value.
		if(SmartDeviceEx.getBackgroundPlayStatus() ==true){
			showBackgroupPlay();
		}else{
			hideBackgroupPlay();
		}
		// Rating is only enabled for update method 0
		if(SmartDeviceEx.getAppUpdateMethod()==0){
			rating.setAlpha(1);
			rating.setOnClickListener(this);
		}
	}

	private void showBackgroupPlay(){
		this.findViewById(R.id.play_backgroud_layout).setVisibility(View.VISIBLE);
		this.findViewById(R.id.enable_play_backgroud_title).setVisibility(View.VISIBLE);
	}
	private void hideBackgroupPlay(){
		this.findViewById(R.id.play_backgroud_layout).setVisibility(View.GONE);
		this.findViewById(R.id.enable_play_backgroud_title).setVisibility(View.GONE);
	}
	/**
	 * Reads the stream to its end in 1 KB chunks and turns the collected bytes into a String using
	 * the platform default charset; returns null for a null stream or when an exception is caught.
	 */
	private static String getStringFromInputStream(InputStream is) {

		if (is != null) {
			try {
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int len;
				while ((len = is.read(buffer)) != -1)
					baos.write(buffer, 0, len);
				String result = baos.toString();
				is.close();
				baos.close();
				return result;

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return null;
	}
	/**
	 * Returns the stored play mode, or PLAY_MODE_ONE if the key was never written.
	 */
	public static int getSettingPlayModeValue(Context context){
		int play;
		SharedPreferences settings = context.getSharedPreferences(
				"setting", Context.MODE_PRIVATE);
		play=settings.getInt("play", PLAY_MODE_ONE);
		return play;
	}
	/**
	 * Highlights only the button for the stored mode and never clears the others, which is why
	 * settingPlayMode resets all five first; a value outside 1 to 5 matches no case and highlights
	 * nothing.
	 */
	private void displaySettingPlayMode() {
		int play;
		play = SettingActivity.getSettingPlayModeValue(this);
		switch (play) {
		case PLAY_MODE_ONE:
			ActivityCommon.setButtonSelectedColor(this,play1);
			break;
		case PLAY_MODE_ONE_LOOP:
			ActivityCommon.setButtonSelectedColor(this,play2);
			break;
		case PLAY_MODE_CONTINUE:
			ActivityCommon.setButtonSelectedColor(this,play3);
			break;
		case PLAY_MODE_CONTINUE_LOOP:
			ActivityCommon.setButtonSelectedColor(this,play4);
			break;
		case PLAY_MODE_RANDOM:
			ActivityCommon.setButtonSelectedColor(this,play5);
			break;
		}
	}
	public static Boolean getSettingVideoPlayContinue(Context context){
		Boolean enable;

		SharedPreferences settings = context.getSharedPreferences(
				"setting", Context.MODE_PRIVATE);
		//Set default to continue play
		enable=settings.getBoolean("videoplaycontinue", true);
		return enable;
	}
	/**
	 * Loads the stored flag into m_EnableVideoPlayContinue and picks the image:
	 * btn_switch_selected for on, btn_switch_normal for off.
	 */
	private void displaySettingVideoPlayContinueImage() {
		Boolean enable;
		enable = getSettingVideoPlayContinue(this);
		m_EnableVideoPlayContinue=enable;
		if (enable==false) {
			videoPlayContinue.setImageResource(R.drawable.btn_switch_normal);
		} else {
			videoPlayContinue.setImageResource(R.drawable.btn_switch_selected);
		}
	}
	public static Boolean getSettingBackgroupPlay(Context context){
		Boolean enable;

		SharedPreferences settings = context.getSharedPreferences(
				"setting", Context.MODE_PRIVATE);
		//Set default to backgroup play
		enable=settings.getBoolean("backgroup_play", true);
		return enable;
	}
	/**
	 * Same pattern as the video-continue switch, applied to the backgroup_play key and
	 * m_EnableBackgroupPlay.
	 */
	private void displaySettingBackgroupPlayImage() {
		Boolean enable;

		enable = getSettingBackgroupPlay(this);
		m_EnableBackgroupPlay=enable;
		if (enable==false) {
			backgroupPlayImg.setImageResource(R.drawable.btn_switch_normal);
		} else {
			backgroupPlayImg.setImageResource(R.drawable.btn_switch_selected);
		}
	}
	public static Boolean getSettingPushNotification(Context context){
		Boolean enable;

		SharedPreferences settings = context.getSharedPreferences(
				"setting", Context.MODE_PRIVATE);
		//Set default to notify
		enable=settings.getBoolean("notification", true);
		return enable;
	}
	/**
	 * Same pattern again, applied to the notification key and m_EnablePushNotification.
	 */
	private void displaySettingPushNotificationImage() {
		Boolean enable;
		enable = getSettingPushNotification(this);
		m_EnablePushNotification=enable;
		if (enable==false) {
			push.setImageResource(R.drawable.btn_switch_normal);
		} else {
			push.setImageResource(R.drawable.btn_switch_selected);
		}
	}
	/**
	 * Clears the highlight from all five buttons, commits the new mode, then rereads it through
	 * displaySettingPlayMode so the highlight shows what was saved. Example: tapping play_mode_3
	 * stores 3 and highlights only play3.
	 */
	private void settingPlayMode(int mode, View view) {
		ActivityCommon.setButtonUnSelectedColor(this,play1);
		ActivityCommon.setButtonUnSelectedColor(this,play2);
		ActivityCommon.setButtonUnSelectedColor(this,play3);
		ActivityCommon.setButtonUnSelectedColor(this,play4);
		ActivityCommon.setButtonUnSelectedColor(this,play5);
		SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
		preferences.edit().putInt("play",mode).commit();
		displaySettingPlayMode();
	}

	@Override
	public void onClick(View v) {
		// Fetched once per click and shared by the switch cases, each of which commits
		// synchronously after flipping its field.
		SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
		switch (v.getId()) {
		// Returns RESULT_BACK_TO_PAGE with BacktoPage set to PAGE_HOME for the calling activity to
		// act on.
		case R.id.btn_back:
            Intent intent= new Intent();
            intent.putExtra("BacktoPage", Pages.PAGE_HOME);
            setResult(RESULT_BACK_TO_PAGE,intent);
            finish();
			break;
		case R.id.play_mode_1:
			settingPlayMode(PLAY_MODE_ONE, v);
			break;
		case R.id.play_mode_2:
			settingPlayMode(PLAY_MODE_ONE_LOOP, v);
			break;
		case R.id.play_mode_3:
			settingPlayMode(PLAY_MODE_CONTINUE, v);
			break;
		case R.id.play_mode_4:
			settingPlayMode(PLAY_MODE_CONTINUE_LOOP, v);
			break;
		case R.id.play_mode_5:
			settingPlayMode(PLAY_MODE_RANDOM, v);
			break;
		// Each switch case inverts its field, swaps the image to match and commits the new value,
		// so the screen, the field and the stored preference stay in step.
		case R.id.enable_play_backgroud:
			if (m_EnableBackgroupPlay==true) {
				backgroupPlayImg
						.setImageResource(R.drawable.btn_switch_normal);
				m_EnableBackgroupPlay=false;
				preferences.edit().putBoolean("backgroup_play", m_EnableBackgroupPlay).commit();
			} else {
				backgroupPlayImg
						.setImageResource(R.drawable.btn_switch_selected);
				m_EnableBackgroupPlay=true;
				preferences.edit().putBoolean("backgroup_play", m_EnableBackgroupPlay).commit();
			}
			break;
		case R.id.enable_video_continue:
			if (m_EnableVideoPlayContinue==true) {
				videoPlayContinue
						.setImageResource(R.drawable.btn_switch_normal);
				m_EnableVideoPlayContinue=false;
				preferences.edit().putBoolean("videoplaycontinue", m_EnableVideoPlayContinue).commit();
			} else {
				videoPlayContinue
						.setImageResource(R.drawable.btn_switch_selected);
				m_EnableVideoPlayContinue=true;
				preferences.edit().putBoolean("videoplaycontinue", m_EnableVideoPlayContinue).commit();
			}
			break;
		case R.id.enable_gcm:
			if (m_EnablePushNotification==true) {
				push.setImageResource(R.drawable.btn_switch_normal);
				m_EnablePushNotification=false;
				preferences.edit().putBoolean("notification", m_EnablePushNotification).commit();
			} else {
				push.setImageResource(R.drawable.btn_switch_selected);
				m_EnablePushNotification=true;
				preferences.edit().putBoolean("notification", m_EnablePushNotification).commit();
			}
			break;
		case R.id.fanpage:
			String url = getShareMuchFacebookUrl();
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
			break;
		case R.id.feedback:
			// A new popup is built on every tap and replaces the previous reference; its text is
			// sent later by the dialog_msg_btn_ok case.
			m_MsgWindow = new InputTextWindow(SettingActivity.this,this);
			m_MsgWindow.show(getString(R.string.report_input_msg));
			break;
		case R.id.update:
			// Update method 1 runs the in-app update check; any other method sends the user to the
			// rating flow instead.
			if(SmartDeviceEx.getAppUpdateMethod()==1){
				ActivityCommon.checkUpdate(this,true);
			}else{
				SmartDeviceEx.RateUfiSelectApp(this);
			}
			break;
		case R.id.rating:
			SmartDeviceEx.RateUfiSelectApp(this);
			// Besides opening the rating flow, logs a BID_RATING behavior record through
			// DbUtility.
			DbUtility.addBehavior(this, 0, -1, "", Behavior.BID_RATING);
			break;
		case R.id.introduction:
			// fromSetting lets UserGuideActivity know it was opened from here; its result comes
			// back under REQUEST_NEXT_PAGE.
			Intent introIntent = new Intent(this,UserGuideActivity.class);
			introIntent.putExtra("fromSetting", true);
			startActivityForResult(introIntent, REQUEST_NEXT_PAGE);
			break;
		case R.id.about:
			AboutWindow about=new AboutWindow(this);
			about.show(v);
			break;
		case R.id.switch_server:
			// Tapping five times toggles between the demo and release servers
			count++;
			// The test server reads as "demo", so every fifth tap switches to the other server.
			if(count==5){
				if(ShareMuchClient.getServerStatus().equals("demo")){
					ShareMuchClient.switchReleaseServer();
					Toast.makeText(v.getContext(), "切換 Release Server", Toast.LENGTH_LONG).show();	
				}else if(ShareMuchClient.getServerStatus().equals("release")){
					ShareMuchClient.switchTestServer();
					Toast.makeText(v.getContext(), "切換 Test Server", Toast.LENGTH_LONG).show();	
				}
				count=0;
			}
			break;
		case R.id.dialog_msg_btn_ok:
			// Sends the popup text with add_customer_service; on success the confirmation message
			// is posted through runOnUiThread, otherwise showToast reports the failed response.
			ShareMuchClient.add_customer_service(m_MsgWindow.getText(), new IHttpPostListener(){

				@Override
				public void onResponse(String response) {
					SdRegisterResponse res = ResponseParser.parseSdRegister(response);
					if(res.isSuccess()){
						
						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								showFeedbackSuccess();
							}
						});
					}else{
						showToast(res);
					}
				}
			});
			break;
		}
	}
	private void showFeedbackSuccess(){
		ActivityCommon.showAutoDismissMessage(this, getString(R.string.feedback_success));
	}
	private void sendFeedbackMessage(String msg){
		if(msg==null || msg.length()<=0){
			return;
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException when the Facebook app is absent, which leaves
	 * the web address as the result.
	 */
	private String getShareMuchFacebookUrl(){
		String facebookUrl = "https://www.facebook.com/100000000000001";
		String urlToUse = facebookUrl;
		try {
			// Open the page in the Facebook app when it is installed
			this.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			urlToUse = "fb://page/100000000000001";
		} catch (PackageManager.NameNotFoundException e) {
		}
		return urlToUse;
	}

	/**
	 * No session handling is done here; isFacebookEnabled returns false for this page.
	 */
	@Override
	protected void onSessionStateChange(Session session, SessionState state,
			Exception exception) {

	}

	@Override
	protected boolean isFacebookEnabled() {
		return false;
	}
}
