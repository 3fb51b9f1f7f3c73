/*
 * Shows a mail popup inside a caller-supplied layout and handles its buttons: marking read,
 * locking, deleting and opening video or bookmark screens. show() binds the child views, fills
 * them from the MailItem and must run before any click, because onClick and the lock and delete
 * paths read the fields it sets. Lock and delete go to ShareMuchClient, and their responses are
 * applied through runOnUiThread. Closing the popup, deleting a mail and starting a preview are
 * reported to the MailBoxWindowListener.
 */
package com.fenrotix.ufiselect.popup;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.ActivityCommon;
import com.fenrotix.ufiselect.BaseActivity;
import com.fenrotix.ufiselect.BookmarkSelectActivity;
import com.fenrotix.ufiselect.R;
import com.fenrotix.ufiselect.ShareMuchData;
import com.fenrotix.ufiselect.VideoListActivity;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.data.MailItem;
import com.fenrotix.ufiselect.api.response.BaseResponse;
import com.fenrotix.ufiselect.volley.UfiVolley;

/**
 * Reuses the same views on every show(), so the fields always refer to the last item shown.
 */
public class MailWindow implements View.OnClickListener {
    private static final String TAG = "MailWindow";
    private Activity	   m_Activity = null;
    private RelativeLayout m_windowLayout;
    /**
     * Holds the mail last passed to show(). Lock, delete, preview and add-in all act on it.
     */
    private MailItem m_item;
    private ImageButton m_lock;
    private ImageButton m_delete;
    private View m_mailbody;
    private ProgressBar m_loading;
    /**
     * Holds the confirmation window opened by deleteMail, and stays null until the first delete
     * click.
     */
    private SelectWindow m_select;
    private MailBoxWindowListener m_listener;

    public interface MailBoxWindowListener{
    	public void onDismiss();
    	public void onDelete(MailItem item);
		public void onPlayVideo(MailItem item);
    }

    public MailWindow(Activity activity, MailBoxWindowListener l, RelativeLayout windowlayout) {
        m_Activity = activity;
        m_windowLayout = windowlayout;
        m_listener = l;
    }
    
    /**
     * The background view also gets this listener, so a tap outside the body falls to the default
     * branch in onClick and closes the popup.
     */
    public void show(final MailItem item) {
    	View bg = m_windowLayout.findViewById(R.id.dialog_mail_bg);
    	bg.setOnClickListener(this);
    	    	
    	m_mailbody = m_windowLayout.findViewById(R.id.dialog_mail_body);
    			
    	m_item = item;
    	NetworkImageView image = (NetworkImageView)m_windowLayout.findViewById(R.id.dialog_mail_image);
    	image.setImageUrl(item.imgUrl, UfiVolley.getImageLoader());
    	m_loading = (ProgressBar) m_windowLayout.findViewById(R.id.dialog_mail_lock_loading);

    	m_lock = (ImageButton)m_windowLayout.findViewById(R.id.dialog_mail_lock);
    	m_delete = (ImageButton)m_windowLayout.findViewById(R.id.dialog_mail_delete);
    	ImageButton btnPreview = (ImageButton)m_windowLayout.findViewById(R.id.dialog_mail_preview);
    	ImageButton btnAddin = (ImageButton)m_windowLayout.findViewById(R.id.dialog_mail_addin);
    	ImageButton btnGo = (ImageButton)m_windowLayout.findViewById(R.id.dialog_mail_go);
    	
    	m_lock.setOnClickListener(this);
    	m_delete.setOnClickListener(this);
    	btnPreview.setOnClickListener(this);
    	btnAddin.setOnClickListener(this);
    	btnGo.setOnClickListener(this);
    	
		// Lock and delete are set visible for every type. Only the preview, add-in and go buttons
		// change with the type.
		m_lock.setVisibility(View.VISIBLE);
		m_delete.setVisibility(View.VISIBLE);
		// the mail type decides which action buttons are shown
		if (item.type == MailItem.TYPE_CUSTOM_SERVICE){
			btnPreview.setVisibility(View.GONE);
			btnAddin.setVisibility(View.GONE);
			btnGo.setVisibility(View.GONE);
		}
		else if (item.type == MailItem.TYPE_RECOMMENDED){
			btnPreview.setVisibility(View.VISIBLE);
			btnAddin.setVisibility(View.VISIBLE);
			btnGo.setVisibility(View.GONE);	
		}
		else if (item.type == MailItem.TYPE_FOLLOW_UPDATE){
			btnPreview.setVisibility(View.GONE);
			btnAddin.setVisibility(View.GONE);
			btnGo.setVisibility(View.VISIBLE);	
		}
		else if (item.type == MailItem.TYPE_REPROT){
			btnPreview.setVisibility(View.GONE);
			btnAddin.setVisibility(View.GONE);
			btnGo.setVisibility(View.GONE);
		}
		else {
			btnPreview.setVisibility(View.GONE);
			btnAddin.setVisibility(View.GONE);
			btnGo.setVisibility(View.GONE);
		}
		
    	// Only a lockStatus of exactly 1 counts as locked. A locked mail shows the unlock icon and
    	// a dimmed, disabled delete button.
    	if(item.lockStatus == 1){
    		m_lock.setImageResource(R.drawable.btn_inbox_unlock);
    		m_delete.setEnabled(false);
    		m_delete.setAlpha(0.3f);
    		m_mailbody.setBackgroundResource(R.drawable.inbox_locked_window);
    	}
    	else {
    		m_lock.setImageResource(R.drawable.btn_inbox_lock);
    		m_delete.setEnabled(true);
    		m_delete.setAlpha(1.0f);
    		m_mailbody.setBackgroundResource(R.drawable.msg_window);
    	}
    	
    	TextView tv = (TextView)m_windowLayout.findViewById(R.id.dialog_mail_text);
    	tv.setText(item.message);
    	
    	// The response is only logged and parsed. The popup opens without waiting for it.
    	ShareMuchClient.update_mailbox_readflag(item.id, new IHttpPostListener(){
			@Override
			public void onResponse(String response) {
				Debug.d(TAG, "msg: " + response);
				
				final BaseResponse res = ResponseParser.parseResult(response);				
				if (res.isSuccess()){
				}
			}        	
        });
    	
    	m_windowLayout.setVisibility(View.VISIBLE);
    	
    	// The unread count is lowered locally the first time an unread mail opens. Setting
    	// readFlag to 1 stops a second show() of the same item from lowering it again.
    	if (m_item.readFlag == 0){
    		ShareMuchData.updateUnreadMailCount(ShareMuchData.getUnreadMailCount() - 1);
    		m_item.readFlag = 1;
    	}
    }
    
    public void showToast(final BaseResponse result){
    	ActivityCommon.ShowErrorToast(m_Activity, result);
    }
    
    @Override
	public void onClick(View v) {
		// Preview leaves the popup open, while add-in and go close it once their activity starts.
		// Any other id, such as the background, only closes it.
		switch(v.getId()){
		case R.id.dialog_mail_lock:
			lockMail(m_item);
			break;
		case R.id.dialog_mail_delete:
			deleteMail(m_item);
			break;
		case R.id.dialog_mail_preview:
			if (m_listener != null)
				m_listener.onPlayVideo(m_item);
			break;
		case R.id.dialog_mail_addin:
			displayBookmarkSelectActivity();
			hide();
			break;
		case R.id.dialog_mail_go:
			goVideoList(m_item);
			hide();
			break;
		default:
			hide();
			break;
		}
	}
    
    /**
     * Every way of closing the popup through this class goes through here, so the listener's
     * onDismiss runs each time.
     */
    private void hide(){
    	m_windowLayout.setVisibility(View.GONE);
    	if (m_listener != null) {
    		m_listener.onDismiss();
    	}
    }
    
    public void hidePopupWindow() {
    	if (m_select != null)
    		m_select.dismiss();
    }
    
    /**
     * Asks for the opposite of the current state. For example, lockStatus 1 sends 0 (unlock), and
     * 0 or any other value sends 1 (lock).
     */
    private void lockMail(final MailItem item){
		int state = 1;
		if (item.lockStatus == 1)
			state = 0;
		
		m_loading.setVisibility(View.VISIBLE);
		// Copied into a final local so the anonymous callback can read it.
		final int finalState = state;
		ShareMuchClient.add_mailbox_lock(item.id, state, new IHttpPostListener(){
			@Override
			public void onResponse(String response) {
				Debug.d(TAG, "msg: " + response);
				
				final BaseResponse res = ResponseParser.parseResult(response);				
				m_Activity.runOnUiThread(new Runnable() {
					@Override
					public void run(){
						// The buttons and item.lockStatus change only on success. On failure the
						// old state stays and an error toast is shown.
						if (res.isSuccess()){
				    		if(finalState == 1){
				    			m_lock.setImageResource(R.drawable.btn_inbox_unlock);
				        		m_delete.setEnabled(false);
				        		m_delete.setAlpha(0.3f);
				        		m_mailbody.setBackgroundResource(R.drawable.inbox_locked_window);
				    		} else {
				    			m_lock.setImageResource(R.drawable.btn_inbox_lock);
				        		m_delete.setEnabled(true);
				        		m_delete.setAlpha(1.0f);
				        		m_mailbody.setBackgroundResource(R.drawable.msg_window);
				    		}
				    		item.lockStatus = finalState;
						} else
							ActivityCommon.ShowErrorToast(m_Activity, res.getErrorString());
						
						// The spinner is hidden on both success and failure.
						m_loading.setVisibility(View.GONE);
					}
				});        		
			}        	
        });    	
	}
    
	/**
	 * Each call builds a new SelectWindow and keeps it in m_select, so hidePopupWindow can dismiss
	 * it later.
	 */
	private void deleteMail(final MailItem item){
		m_select = new SelectWindow(m_Activity, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes on any button. Only dialog_select_right sends the delete
				// request.
				m_select.dismiss();								
				
				if (v.getId() == R.id.dialog_select_right){
			        ShareMuchClient.delete_mailbox(item.id, new IHttpPostListener(){
						@Override
						public void onResponse(String response) {
							Debug.d(TAG, "msg: " + response);
							
							final BaseResponse res = ResponseParser.parseResult(response);
							// On success the popup is closed before onDelete is called, both on
							// the UI thread.
							if (res.isSuccess()){
							    m_Activity.runOnUiThread(new Runnable() {
					        		@Override 
					        		public void run(){	
					        			hide();
										if (m_listener != null){
											m_listener.onDelete(item);
										}
					        		}
					              });		
							}
							else {
								showToast(res);
							}
						}
			        });
				}				
			}
		});
		
		m_select.show(m_Activity.getString(R.string.mail_dialog_delete_mail),
				R.drawable.btn_cancel_mb,
				R.drawable.btn_confirm_mb);					
	}
	
	/**
	 * Builds a ListItem with an empty title from the mail's uid and uidType and opens the list in
	 * "normal" mode.
	 */
	private void goVideoList(MailItem mitem){
		ListItem item = new ListItem();
		item.title = "";
		item.uid = mitem.uid;
		item.type = mitem.uidType;
		Intent videoIntent = new Intent(m_Activity, VideoListActivity.class);
		videoIntent.putExtra("ListMode", "normal");
		videoIntent.putExtra("ListItem", item);
		m_Activity.startActivityForResult(videoIntent, BaseActivity.REQUEST_NEXT_PAGE);				
	}
    
	/**
	 * Passes the mail's importUid and importType, together with the owner id, to the bookmark
	 * chooser.
	 */
	private void displayBookmarkSelectActivity() {
		final ListItem recommendItem = new ListItem();
		recommendItem.uid = m_item.importUid;
		recommendItem.type = m_item.importType;
		
		Intent intent = new Intent(m_Activity, BookmarkSelectActivity.class);
		intent.putExtra("fromRecommend", true);
		intent.putExtra("userid", SmartDeviceEx.getOwnerId());		
		intent.putExtra("uid", m_item.importUid);
		intent.putExtra("type", m_item.importType);
		m_Activity.startActivityForResult(intent, BaseActivity.REQUEST_NEXT_PAGE);				
	}
}
