/*
 * Shows the user's mailbox as a paged list: pages come from get_mailbox and are appended to
 * MailBoxBaseAdapter. Paging is driven by the adapter, since drawing the last row requests the
 * page named by m_NextPage. m_IsGettingData allows only one such request at a time, until
 * showInbox's response clears it. The read-all and delete-all buttons each ask for confirmation in
 * a SelectWindow, call the server and then reload from the first page. Tapping a row opens a
 * MailWindow popup; its listener removes deleted items, plays a linked video and redraws the rows
 * when the popup closes.
 */
package com.fenrotix.ufiselect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.MailItem;
import com.fenrotix.ufiselect.api.response.BaseResponse;
import com.fenrotix.ufiselect.api.response.GetMailboxResponse;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;
import com.fenrotix.ufiselect.popup.MailWindow;
import com.fenrotix.ufiselect.popup.SelectWindow;
import com.fenrotix.ufiselect.popup.VideoWindow;

import java.util.List;

public class InboxActivity extends BaseActivity{
	private static final String TAG = "InboxActivity";
	/**
	 * Request codes for the standalone YouTube player and its missing-service dialog;
	 * onActivityResult only passes results on to the base class.
	 */
	private static final int REQ_START_STANDALONE_PLAYER = 1;
    private static final int REQ_RESOLVE_SERVICE_MISSING = 2;
	private MailWindow m_mailWindow;
	private VideoWindow m_videoWindow;
	private SelectWindow m_select;
	private MailBoxBaseAdapter m_adapter;
	/**
	 * Next-page token returned by the server; null or empty means there are no more pages, which
	 * stops paging and removes the loading footer.
	 */
	private String m_NextPage = "";
	/**
	 * True while a next-page request is out, so redraws of the last row ask for that page once.
	 */
	private boolean m_IsGettingData = false;
	private View m_FooterView = null;
	private ListView m_listview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inbox);

		EventManager.register(this);
		
		m_adapter = new MailBoxBaseAdapter(this, R.layout.item_inbox);
		
		CustomActionBar ABar = new CustomActionBar(this, getActionBar(),R.layout.actionbar_inbox);
		ABar.show(m_ActionBarClickListener);
		
		m_mailWindow = new MailWindow(this,m_MailBoxWindowListener,(RelativeLayout) findViewById(R.id.dialog_mail_layout));
		
		m_videoWindow = new VideoWindow(this,(RelativeLayout) findViewById(R.id.dialog_video_layout));
		m_listview = ((ListView)findViewById(R.id.inbox_list));
		// The footer is added before setAdapter, which older ListView versions require.
		m_FooterView = ActivityCommon.addListViewFooterLoading(this, m_listview);
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MailItem item = (MailItem) parent.getAdapter().getItem(position);
				// Only mail types 1 through 7 open the popup; taps on rows of any other type do
				// nothing.
				if (item.type >= 1 && item.type <= 7){
					m_mailWindow.show(item);
				}
			}
		});
		
		m_listview.setAdapter(m_adapter);
		
		// The read-all and delete-all buttons stay hidden until a loaded page leaves the adapter
		// non-empty.
		disableActionBarIcon();
		
		// A null token clears the adapter and loads the first page.
		showInbox(null);
		
		// Portrait is requested, yet onConfigurationChanged still resizes the video window if the
		// orientation changes.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
    
    @Override
    protected void onStart() {
            super.onStart();
    }	
    
    @Override
    protected void onStop() {
            super.onStop();
            // Popups are closed when the page stops; m_select stays null until an action bar
            // button has been pressed.
            if (m_mailWindow != null)
            	m_mailWindow.hidePopupWindow();
            if (m_select != null)
            	m_select.dismiss();
    }	
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventManager.unregister(this);
	}
	
	@Override
	protected void onResume() {
            super.onResume();

	}	
	
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	protected int getPageID() {
		return Pages.PAGE_INBOX;
	}
    
    @Override
	protected boolean isFacebookEnabled() {
		return false;
	}

	@Override
	protected void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean canResolveIntent(Intent intent) {
	    // True only when at least one activity can handle the intent; a null or empty query result
	    // counts as no handler.
	    List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, 0);
	    return resolveInfo != null && !resolveInfo.isEmpty();
	}
	
	/**
	 * Only ERROR_TOAST is handled: it shows the connection error text with the "error_code"
	 * integer appended. Other messages are ignored.
	 */
	public void onEventMainThread(MessageEvent event) {
		Debug.d("HistoryActivity", "EventBus Receive Msg: " + event.getMessage());
        switch (event.getMessage()) {
        
            case MessageEvent.ERROR_TOAST:
                    	int error_code = event.getData().getInt("error_code");
                		String error_string = getString(R.string.error_code_connect) + error_code;
                		ActivityCommon.showAutoDismissMessage(this, error_string);
            break;
            default:
               break;
        }
	}
	
	/**
	 * Starts empty, because this ArrayAdapter constructor creates its own list; showInbox fills it
	 * with addAll, and the popup listener removes items from it.
	 */
	class MailBoxBaseAdapter extends ArrayAdapter<MailItem> {
		
		class Holder {

			ImageView m_headImage;
			TextView m_title;
			TextView m_time;
		}
		
		private LayoutInflater m_layoutInflater;
		private int m_resourceid;
		
		public MailBoxBaseAdapter(Context context, int resource) {
			super(context, resource);
			m_layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_resourceid = resource;
		}

		
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
   		   Holder holder = null;
   		   MailItem data;
           
           if (convertView == null) {
        	   convertView = m_layoutInflater.inflate(m_resourceid, null);
        	   holder = new Holder();
        	   holder.m_headImage = (ImageView) convertView.findViewById(R.id.item_inbox_image);
        	   holder.m_title = (TextView)convertView.findViewById(R.id.item_inbox_title);
        	   holder.m_time = (TextView)convertView.findViewById(R.id.item_inbox_time);
        	   convertView.setTag(holder);
           } else {
           	   holder = (Holder)convertView.getTag();
           }

           data = getItem(position);
           
           if (data!=null)
           {
        	   // The icon depends on the mail type, with a locked variant when lockStatus is 1;
        	   // any type not matched falls back to the general icons.
        	   if (data.type == MailItem.TYPE_REPROT){
        		   if (data.lockStatus == 1){
      				holder.m_headImage.setImageResource(R.drawable.btn_inbox_reportlocked_normal);
        		   }else{
        			  holder.m_headImage.setImageResource(R.drawable.btn_inbox_report_normal); 
        		   }
      			}else if (data.type == MailItem.TYPE_FOLLOW_UPDATE){
     				if (data.lockStatus == 1){
         				holder.m_headImage.setImageResource(R.drawable.btn_inbox_latestlocked_normal);
         			}else{
         				holder.m_headImage.setImageResource(R.drawable.btn_inbox_latest_normal);
         			}
 				}else if (data.type == MailItem.TYPE_RECOMMENDED){
      			    if (data.lockStatus == 1){
         				holder.m_headImage.setImageResource(R.drawable.btn_inbox_recommendlocked_normal);
         			}else{
         				holder.m_headImage.setImageResource(R.drawable.btn_inbox_recommend_normal);
         			}
 				}else if (data.type == MailItem.TYPE_CUSTOM_SERVICE){
 				    if (data.lockStatus == 1){
         				holder.m_headImage.setImageResource(R.drawable.btn_inbox_admin_locked_normal);
         			}else{
         				holder.m_headImage.setImageResource(R.drawable.btn_inbox_admin_normal);
         			}
 				}else{
					if (data.lockStatus == 1){
						holder.m_headImage.setImageResource(R.drawable.btn_inbox_general_locked_normal);
					}else{
						holder.m_headImage.setImageResource(R.drawable.btn_inbox_general_normal);
					}
 				}
        	   
        	   // Every branch sets alpha and text color on all three views, because recycled rows
        	   // keep the styling of the item they showed before. Read and locked rows get full
        	   // opacity and rgb_255_255_0. Read, unlocked rows get half opacity and
        	   // rgb_212_213_214. Unread rows get full opacity and rgb_212_213_214.
        	   if (data.readFlag == 1){
        		   if (data.lockStatus == 1){ 
        			   holder.m_title.setAlpha(1.0f);
        			   holder.m_time.setAlpha(1.0f);
        			   holder.m_headImage.setAlpha(1.0f);
        			   holder.m_title.setTextColor(getResources().getColor(R.color.rgb_255_255_0));
        			   holder.m_time.setTextColor(getResources().getColor(R.color.rgb_255_255_0));
        		   }else{
            		   holder.m_title.setAlpha(0.5f);
            		   holder.m_time.setAlpha(0.5f);
            		   holder.m_headImage.setAlpha(0.5f);
            		   holder.m_title.setTextColor(getResources().getColor(R.color.rgb_212_213_214));
            		   holder.m_time.setTextColor(getResources().getColor(R.color.rgb_212_213_214));
        		   }
        	   }else{
        		   holder.m_title.setAlpha(1.0f);
        		   holder.m_time.setAlpha(1.0f);
        		   holder.m_headImage.setAlpha(1.0f);
        		   holder.m_title.setTextColor(getResources().getColor(R.color.rgb_212_213_214));
        		   holder.m_time.setTextColor(getResources().getColor(R.color.rgb_212_213_214));
        	   }

  				   
        	   holder.m_title.setText(data.message);
        	   holder.m_time.setText(data.createTime);
           }
           
           // Load the next page once the last row is shown
           if (position+1 == this.getCount() && m_NextPage!=null && !m_NextPage.isEmpty() && !m_IsGettingData){
        	   // Example: with 20 rows, drawing position 19 requests m_NextPage. The flag is set
        	   // first, so redrawing row 19 before the response arrives sends no second request.
        	   m_IsGettingData = true;
        	   showInbox(m_NextPage);
           }
   
           return convertView;
        }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		Debug.d(TAG, "onConfigurationChanged");
		
		// Portrait returns the video window to normal size and shows the action bar; any other
		// orientation makes the window full screen and hides the bar.
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {			
			m_videoWindow.setFullScreen(false);
			getActionBar().show();
		} 
		else {
			m_videoWindow.setFullScreen(true);
			getActionBar().hide();
		}
	}

	private View.OnClickListener m_ActionBarClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_back:
					InboxActivity.this.onBackPressed();
					break;
				case R.id.btn_display:
					// A new SelectWindow is built on each press and kept in m_select, so its own
					// handler and onStop can dismiss it; only the right-hand button confirms.
					m_select = new SelectWindow(InboxActivity.this,new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							m_select.dismiss();
							if(v.getId() == R.id.dialog_select_right){     
								readAllMail();
							 }
						}
					});
					m_select.show(getString(R.string.inbox_read_all), R.drawable.btn_cancel_mb, R.drawable.btn_confirm_mb);
					break;
				case R.id.btn_delete:
					m_select = new SelectWindow(InboxActivity.this,new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							m_select.dismiss();
							if(v.getId() == R.id.dialog_select_right){     
								deleteAllMail();
							}
						}
					});
					m_select.show(getString(R.string.inbox_delete_all), R.drawable.btn_cancel_mb, R.drawable.btn_confirm_mb);
					
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Assumes the action bar's custom view is the actionbar_inbox layout set in onCreate.
	 */
	private void disableActionBarIcon(){
		View v = getActionBar().getCustomView();
		v.findViewById(R.id.btn_delete).setVisibility(View.INVISIBLE);
		v.findViewById(R.id.btn_display).setVisibility(View.INVISIBLE);
	}
	
	private void enableActionBarIcon(){
		View v = getActionBar().getCustomView();
		v.findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
		v.findViewById(R.id.btn_display).setVisibility(View.VISIBLE);
	}
	
	/**
	 * The clear happens at once, before the response, so a reload empties the list while the first
	 * page is loading; a non-null token only appends.
	 */
	private void showInbox(String nextpage){
		if (nextpage==null){
			m_adapter.clear();
		}
		Debug.d(TAG, "nextpage: "+ nextpage);
		ShareMuchClient.get_mailbox(nextpage, new IHttpPostListener() {
			@Override
			public void onResponse(String response) {
				Debug.d(TAG, "msg: "+ response);
				final GetMailboxResponse res = ResponseParser.parseGetMailboxResponse(response);
				if (res.isSuccess()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							m_adapter.addAll(res.mailItem);
							// Runs on the UI thread because it changes the adapter and views. The
							// buttons follow the total count after appending, the new token
							// replaces the old one, and the flag is cleared so the last row can
							// ask for the following page.
							if (m_adapter.getCount() > 0){
								enableActionBarIcon();
							}else{
								disableActionBarIcon();
							}
							m_NextPage = res.nextPage;
							m_IsGettingData = false;
							if ((m_NextPage == null || m_NextPage.isEmpty()) && m_FooterView!=null){
								m_listview.removeFooterView(m_FooterView);
							}
						}
					});
				}else{
					// The flag is also cleared on failure, so a later redraw of the last row
					// retries the same page.
					m_IsGettingData = false;
					showToast(res);
				}
			}
		});
	}
	
	private void deleteAllMail(){
		// On success the unread count is set to zero and the list reloads from the first page; on
		// failure the list is left unchanged.
		ShareMuchClient.delete_mailbox("all", new IHttpPostListener() {
			@Override
			public void onResponse(String response) {
				Debug.d(TAG, "msg: "+ response);
				final BaseResponse res = ResponseParser.parseResult(response);
				if (res.isSuccess()){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ShareMuchData.updateUnreadMailCount(0);
							showInbox(null);
						}
					});
				}else{
					showToast(res);
				}
			}
		});
	}
	
	private void readAllMail(){
		// Passes "-1" as given; success is handled like deleteAllMail, zeroing the unread count
		// and reloading.
		ShareMuchClient.update_mailbox_readflag("-1", new IHttpPostListener() {
			@Override
			public void onResponse(String response) {
				Debug.d(TAG, "msg: "+ response);
				final BaseResponse res = ResponseParser.parseResult(response);
				if (res.isSuccess()){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ShareMuchData.updateUnreadMailCount(0);
							showInbox(null);
						}
					});
				}else{
					showToast(res);
				}
			}
		});
	}
	
	private MailWindow.MailBoxWindowListener m_MailBoxWindowListener = new MailWindow.MailBoxWindowListener() {

		@Override
		public void onDelete(MailItem mailItem) {
			// ArrayAdapter.remove notifies the list itself, so the deleted row disappears without
			// a reload.
			m_adapter.remove(mailItem);
		}

		@Override
		public void onPlayVideo(MailItem mailItem) {
			// With background play on, the video plays in the in-page VideoWindow. Otherwise the
			// standalone YouTube player opens video mailItem.uid from the start, with autoplay and
			// lightbox mode on.
			if(SmartDeviceEx.getBackgroundPlayStatus()){
				m_videoWindow.show(mailItem);
			}else{		
				Intent intent = YouTubeStandalonePlayer.createVideoIntent(
						InboxActivity.this, getString(R.string.youtube_key), mailItem.uid, 0, true, true);
				if (canResolveIntent(intent)) {
						startActivityForResult(intent, REQ_START_STANDALONE_PLAYER);
				} else {
					// No handler for the player intent, so the missing-service dialog is shown
					// instead.
					YouTubeInitializationResult.SERVICE_MISSING.getErrorDialog(InboxActivity.this,
							REQ_RESOLVE_SERVICE_MISSING).show();
				}
			}
		}

		@Override
		public void onDismiss() {
			// Redraws the visible rows after the popup closes, so any change to an item's readFlag
			// or lockStatus shows in its icon and colors.
			m_adapter.notifyDataSetChanged();
		}
 
	};
}
