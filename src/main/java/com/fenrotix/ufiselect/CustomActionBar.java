/*
 * Replaces an activity's action bar content with an inflated custom layout and wires whichever
 * known buttons that layout contains. The constructor records the activity and hides the stock
 * home, title and logo. setTitle and setOnDragListener take effect only if called before show,
 * which reads them while inflating. Page-specific buttons go to the listener passed to show; logo,
 * message, search and keep are routed to this class's onClick, which navigates. The message button
 * carries a badge with the unread mail count, refreshed on clicks and on MSG_ID_UPDATE_COUNT
 * events.
 */
package com.fenrotix.ufiselect;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.fenrotix.common.Debug;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.eventbus.MessageEvent;
import com.fenrotix.ufiselect.popup.MenuWindow;

@SuppressLint("InflateParams")
public class CustomActionBar implements OnClickListener {
	private final static String TAG = "CustomActionBar";
	private Activity m_Activity;
	private ActionBar m_ActionBar;
	private LayoutInflater mInflater;
	private int m_CustomLayoutID = R.layout.actionbar_default_back;
	private View m_CustomView;
	private String m_TopActivityClassName;
	private String m_Title;
	private ImageView  m_inboxButton;
	private BadgeView m_badge;
	private OnDragListener DropListener = null;
	
	public CustomActionBar(Activity activity, ActionBar actionBar, int layout){
		m_CustomLayoutID = layout;
		init(activity, actionBar);
	}
	
	private void init(Activity activity, ActionBar actionBar){
		m_Activity = activity;
		m_ActionBar = actionBar;
		// Captured once at construction and used only for logging in onClick.
		m_TopActivityClassName = getCurrentActivityClassName();
		m_ActionBar.setDisplayShowHomeEnabled(false);
	    m_ActionBar.setDisplayShowTitleEnabled(false);
	    m_ActionBar.setDisplayUseLogoEnabled(false);
		mInflater = LayoutInflater.from(m_Activity);
	}
	
	/**
	 * getRunningTasks(1) returns at most one task, and get(0) is the foreground one; an empty list
	 * throws IndexOutOfBoundsException.
	 */
	public String getCurrentActivityClassName() {
		String ClassName;
		ActivityManager am = (ActivityManager) m_Activity.getSystemService(android.content.Context.ACTIVITY_SERVICE);
		ClassName = am.getRunningTasks(1).get(0).topActivity.getClassName();
		Debug.d(TAG, "m_TopActivityClassName= " + ClassName);
		return ClassName;
	}
	
	public void show(){
		show(null);
	}
	
	public void setTitle(String name){
		m_Title = name;
	}
	
	public void setOnDragListener(OnDragListener listen){
		DropListener = listen;
	}

	/**
	 * Each call inflates a new view and replaces the previous custom view and badge. With a null
	 * listener, the page-specific buttons get no click handler.
	 */
	public void show (OnClickListener menuListen){
		m_CustomView = mInflater.inflate(m_CustomLayoutID, null);
		if (DropListener != null){
			m_CustomView.setOnDragListener(DropListener);
		}
		TextView title = (TextView)m_CustomView.findViewById(R.id.actionbar_title);
		if (title != null){
			title.setText(m_Title);
		}
		ImageView logoButton = (ImageView) m_CustomView.findViewById(R.id.btn_logo);
		if (logoButton != null)
			logoButton.setOnClickListener(this);
		
		ImageView menuButton = (ImageView) m_CustomView.findViewById(R.id.btn_menu);
		if (menuButton != null && menuListen != null)
			menuButton.setOnClickListener(menuListen);
		
		ImageView backButton = (ImageView)m_CustomView.findViewById(R.id.btn_back);
		if (backButton != null && menuListen != null)
			backButton.setOnClickListener(menuListen);
		
		ImageView selectAllButton = (ImageView)m_CustomView.findViewById(R.id.btn_display);
		if (selectAllButton != null && menuListen != null)
			selectAllButton.setOnClickListener(menuListen);
		
		ImageView delButton = (ImageView)m_CustomView.findViewById(R.id.btn_delete);
		if (delButton != null && menuListen != null)
			delButton.setOnClickListener(menuListen);
		
		ImageView confirmButton = (ImageView)m_CustomView.findViewById(R.id.btn_confirm);
		if (confirmButton != null && menuListen != null)
			confirmButton.setOnClickListener(menuListen);
		
		ImageView cancelButton = (ImageView)m_CustomView.findViewById(R.id.btn_cancel);
		if (cancelButton != null && menuListen != null)
			cancelButton.setOnClickListener(menuListen);
		
		ImageView commentButton = (ImageView)m_CustomView.findViewById(R.id.btn_comment);
		if (commentButton != null){
			if (menuListen != null)
				commentButton.setOnClickListener(menuListen);
			if (SmartDeviceEx.getFbId().isEmpty())
				commentButton.setVisibility(View.GONE);
		}
		
		ImageView checkButton = (ImageView)m_CustomView.findViewById(R.id.btn_check);
		if (checkButton != null && menuListen != null)
			checkButton.setOnClickListener(menuListen);

		ImageView editButton = (ImageView)m_CustomView.findViewById(R.id.btn_edit);
		if (editButton != null && menuListen != null)
			editButton.setOnClickListener(menuListen);

		m_inboxButton = (ImageView)m_CustomView.findViewById(R.id.btn_message);
		if (m_inboxButton != null){
			m_inboxButton.setOnClickListener(this);
			// The badge is attached to the inbox button; its text size is a dimension resolved to
			// pixels, hence COMPLEX_UNIT_PX.
			m_badge = new BadgeView(m_Activity, m_inboxButton);
			m_badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_Activity.getResources().getDimension(R.dimen.sp_pixel_32));
			updateMailBoxNumber();
		}

		ImageView searchButton = (ImageView)m_CustomView.findViewById(R.id.btn_search);
		if (searchButton != null){
			searchButton.setOnClickListener(this);
		}
		
		ImageView keepButton = (ImageView)m_CustomView.findViewById(R.id.btn_keep);
		if (keepButton != null){
			keepButton.setOnClickListener(this);
		}
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		m_ActionBar.setCustomView(m_CustomView, params);
		m_ActionBar.setDisplayShowCustomEnabled(true);
	}
	
	/**
	 * Counts above 9 show "N", 1 to 9 show the digit, and 0 or below hides the badge. Example: 12
	 * shows "N", 3 shows "3".
	 */
	private void updateMailBoxNumber(){
		if (m_badge != null){
			int number = ShareMuchData.getUnreadMailCount();
			if (number > 9){
				m_badge.setText("N");
				m_badge.show();
			}else if (number > 0){
				m_badge.setText(String.valueOf(number));
				m_badge.show();
			}else{
				m_badge.hide();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			// Unless the activity reports the home page, it finishes with RESULT_BACK_TO_PAGE and
			// a "BacktoPage" extra naming home, leaving the caller to unwind to it. Activities of
			// other types keep the home default and do nothing.
			case R.id.btn_logo:
				Debug.d(TAG, "Current activity: " + m_TopActivityClassName);
				// page 1 is the home page
				int pageid = Pages.PAGE_HOME;
				if (m_Activity instanceof BaseActivity){
					pageid = ((BaseActivity)m_Activity).getPageID();
				}else if (m_Activity instanceof BaseFragmentActivity){
					pageid = ((BaseFragmentActivity)m_Activity).getPageID();
				}
				if (pageid != Pages.PAGE_HOME){
					Intent intent = new Intent();
					intent.putExtra("BacktoPage", Pages.PAGE_HOME);
					m_Activity.setResult(BaseActivity.RESULT_BACK_TO_PAGE, intent);
					m_Activity.finish();
				}
				break;
			case R.id.btn_menu:
				MenuWindow menu = new MenuWindow(m_Activity);
				menu.show();
				break;
			case R.id.btn_message:
				if (SmartDeviceEx.getFbId().isEmpty()){
					Intent intent = new Intent(m_Activity, SettingAccountActivity.class);
					m_Activity.startActivityForResult(intent, BaseActivity.REQUEST_NEXT_PAGE);
				}else{
					// The badge is refreshed before the user info page opens, so it reflects the
					// current count when the user returns.
					updateMailBoxNumber();
					Intent intent = new Intent(m_Activity, UserInfoActivity.class);
					intent.putExtra("user_id", SmartDeviceEx.getOwnerId());
					m_Activity.startActivityForResult(intent, BaseActivity.REQUEST_NEXT_PAGE);
				}
				break;
			case R.id.btn_search:{
				Intent intent = new Intent(m_Activity, SearchActivity.class);
				m_Activity.startActivityForResult(intent, BaseActivity.REQUEST_NEXT_PAGE);
				}
				break;
			case R.id.btn_keep:{
				Intent intent = new Intent(m_Activity, AddBookmarkActivity.class);
				m_Activity.startActivityForResult(intent, BaseActivity.REQUEST_NEXT_PAGE);
				}
				break;
		}
	}
	
	/**
	 * Only MSG_ID_UPDATE_COUNT is acted on; other messages are logged and ignored.
	 */
	public void onEventMainThread(MessageEvent event) {
    	Debug.d(TAG, "Receive Msg: " + event.getMessage());
        switch (event.getMessage()) {
        	case MessageEvent.MSG_ID_UPDATE_COUNT:
        		updateMailBoxNumber();
        		break;
        }
	}
}
