/*
 * Runs the account settings screen, where a Facebook login binds this device to a server-side
 * owner and the owner's bound devices are listed and can be unbound one by one. onStart chooses
 * the path from the stored Facebook id and bind status. doFacebookLogin opens a session, fetches
 * the user, stores it and calls sd_bind, whose success stores the owner id and calls
 * get_bind_device_list. That response refills the shared listItem and posts
 * MSG_ID_UPDATE_BIND_LIST, which onEventMainThread turns into isLoginState or isLogoutState. The
 * inner adapter renders listItem under device-type headers and sends unbind clicks to sd_unbind,
 * which reloads the list.
 */
package com.fenrotix.ufiselect;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.FacebookDialog;
import com.fenrotix.common.BadgeUtil;
import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.BindItem;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.response.BindDeviceListResponse;
import com.fenrotix.ufiselect.api.response.BindResponse;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;
import com.fenrotix.ufiselect.facebook.FbUtil;
import com.fenrotix.ufiselect.facebook.GraphUser2;
import com.fenrotix.ufiselect.mediaplayer.MediaPlayerEventBus;
import com.fenrotix.ufiselect.mediaplayer.MediaPlayerService;
import com.fenrotix.ufiselect.provider.DbUtility;
import com.fenrotix.ufiselect.volley.UfiVolley;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingAccountActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "SettingAccount";

	private AccountListViewAdapter mAdapter = null;

	private Button m_LoginButton;
	/**
	 * Backing list passed to each AccountListViewAdapter; get_bind_device_list changes it in
	 * place, so the adapter shows the change only after notifyDataSetChanged or after isLoginState
	 * builds a new adapter.
	 */
	private ArrayList<BindItem> listItem = new ArrayList<BindItem>();

	private ListView m_ListView;
	private View m_FooterView;
	private View m_LoginView;
	private View m_NoLoginView;
	private TextView m_FacebookName;
	private ImageView m_OwnerIcon;
	/**
	 * Item and link read by shareToFacebook; both are cleared only when the me/feed post
	 * completes.
	 */
	private ListItem	m_shareItem;
	private String m_strShareLink;
	
	private boolean requestShare = false;
	private boolean requestPublish = false;
	/**
	 * True from the moment a Facebook session opens until sd_bind succeeds; while true the owner
	 * icon does not open the profile page.
	 */
	private boolean m_WaitOwnerID = false;

	@Override
	protected void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		// Only an opened session is acted on; a pending share runs once, and both flags are reset
		// so a later state change does not post again.
		if(session!=null && session.isOpened()){
			List<String> permissions = session.getPermissions();
			List<String> PERMISSIONS = Arrays.asList("publish_actions");
			
			if (requestShare){
				shareToFacebook();
				requestShare=false;
				requestPublish=false;
			}
		}
	}
	
	/**
	 * Needs a non-empty link and an item, otherwise nothing happens. The native share dialog is
	 * preferred; without it the same params are posted through the Graph API to two feeds.
	 */
	private void shareToFacebook() {
		if ((m_strShareLink!=null && !m_strShareLink.isEmpty()) && (m_shareItem!=null)) {
		    	if (FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
		    		FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(SettingAccountActivity.this)
		    		.setLink(m_strShareLink)
		    		.setPicture(m_shareItem.imgUrl)
		    		.setDescription(m_shareItem.title)
		            .build();
		    		// present() returns the pending call, which the lifecycle helper tracks so the
		    		// dialog's outcome can be matched when the activity receives its result.
		    		m_UiLifecycleHelper.trackPendingDialogCall(shareDialog.present());
		    	} else { 
			    Bundle params = new Bundle();
			    params.putString("link", m_strShareLink);
			    params.putString("message", "Share by Sharemuch_"+m_shareItem.title);
			    params.putString("picture", m_shareItem.imgUrl);
			    Request requset = new Request(Session.getActiveSession(), "YOUR_FB_PAGE_ID/feed", params, HttpMethod.POST, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
					}
				});
		        requset.executeAsync(); 
		        // Reuses the same params bundle; only this request's callback resets the share
		        // fields, so a second call before it completes would share the same link again.
		        Request requset1 = new Request(Session.getActiveSession(), "me/feed", params, HttpMethod.POST, new Request.Callback() {
		        		
					@Override
					public void onCompleted(Response response) {
						m_strShareLink = "";
				 		m_shareItem = null;
					}
				});
		        requset1.executeAsync(); 
		    }
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_account);
		
		CustomActionBar ABar = new CustomActionBar(this, getActionBar(),
				R.layout.actionbar_only_back_title);
		ABar.setTitle(getString(R.string.account));
		ABar.show(this);
		
		// Registers this activity for onEventMainThread; onDestroy unregisters it.
		EventManager.register(this);

		m_LoginButton = (Button) findViewById(R.id.account_fb_login);
		m_LoginButton.setOnClickListener(this);

		m_ListView = (ListView) findViewById(R.id.account_listView);
		// The loading footer stays until the first MSG_ID_UPDATE_BIND_LIST event removes it.
		m_FooterView = ActivityCommon.addListViewFooterLoading(this,
				m_ListView);
		m_LoginView = findViewById(R.id.account_fb_login_layout);
		m_NoLoginView = findViewById(R.id.account_no_login_layout);
		m_FacebookName = (TextView) findViewById(R.id.account_fb_name);
		
		m_OwnerIcon = (ImageView) findViewById(R.id.btn_account);
		m_OwnerIcon.setOnClickListener(this);
		
		Debug.d(TAG, "android.os.Build.DEVICE " + Build.DEVICE + " " + Build.DISPLAY + "DeviceID=" + SmartDeviceEx.getInstance().mDeviceID);
	}
			
	/**
	 * On success the owner id and IS_BIND are stored, m_WaitOwnerID is cleared, and the device
	 * list, follows and unread mail count are reloaded. On failure only a toast appears and
	 * m_WaitOwnerID stays true, so the profile button remains disabled.
	 */
	private void sd_bind() {
		ShareMuchClient.sd_bind(new IHttpPostListener() {
			@Override
			public void onResponse(String response) {
				Debug.i(TAG, response);
				BindResponse res = ResponseParser.parseBind(response);
				if (res.isSuccess()) {
					SmartDeviceEx.setOwnerId(getApplicationContext(),
							res.userId);
					SmartDeviceEx.setBindStatus(getApplicationContext(), SmartDeviceEx.IS_BIND);
					m_WaitOwnerID = false;
					get_bind_device_list();
					ShareMuchData.getMyFollow(null);
					ShareMuchData.getMailBoxUnreadCount();
				} else
					showToast(res);
			}
		});

	}

	/**
	 * update is true only when the local device is being unbound: the player is hidden, the
	 * returned userId becomes the owner id, the badge is cleared and the logged-out view is shown.
	 * For another device the result is shown as a toast. Any success reloads the list; a failure
	 * changes nothing on screen.
	 */
	private void sd_unbind(final String deviceId, final boolean update) {
		ShareMuchClient.sd_unbind(deviceId, new IHttpPostListener() {
			@Override
			public void onResponse(String response) {
				Debug.i(TAG, response);

				final BindResponse res = ResponseParser.parseBind(response);
				// The result touches views, so it is applied on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (res.isSuccess()) {
							if (update)
							{
								MediaPlayerEventBus.setDisplayMode(MediaPlayerService.PLAYER_DISPLAY_MODE_HIDE);
								SmartDeviceEx.setOwnerId(getApplicationContext(),
										res.userId);
								BadgeUtil.setBadge(getApplicationContext(), 0);
								isLogoutState();
							}
							else	
								showToast(res);

							get_bind_device_list();
						}
					}
				});
			}
		});

	}
	public void setFBCircleImage(){
		// The thumbnail URL comes from the stored Facebook id, so this only makes sense after a
		// login has stored one.
		getBitmapFromURL(m_OwnerIcon, FbUtil.getUserThumbnail(SmartDeviceEx.getFbId()));	
	}
	public void getBitmapFromURL(final ImageView view, String src) {
		// The app's one request queue takes the request, so no queue is left running per call.
		RequestQueue mRequestQueue = UfiVolley.getRequestQueue();
		// Max width and height of 0 tell Volley not to scale the image down. On error nothing
		// happens and the icon keeps its current image.
		ImageRequest irequest = new ImageRequest(
			    src,
			    new com.android.volley.Response.Listener<Bitmap>() {
			        @Override
			        public void onResponse(Bitmap bitmap) {
			        	m_OwnerIcon.setImageBitmap(getCircleBitmap(m_OwnerIcon, bitmap));
			        }
			    },
			    0,
			    0,
			    Bitmap.Config.ARGB_8888,
			    new com.android.volley.Response.ErrorListener() {
			        @Override
			        public void onErrorResponse(VolleyError error) {
			        }
			    }
		);
		mRequestQueue.add(irequest);
	}
	/**
	 * Draws the bitmap through a circular clip centred on the image, with a radius of half the
	 * shorter side. For 200x100 the centre is (100,50) and the radius 50, so a 100-pixel circle in
	 * the middle stays visible. ARGB_8888 leaves the area outside the circle transparent.
	 */
	private Bitmap getCircleBitmap(ImageView view, Bitmap bmp){

        Bitmap output = null;  
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        
        output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);  
          
        Path path = new Path();  
        path.addCircle(width/2, height/2, Math.min(width/2, height/2), Path.Direction.CCW);  
       
        Canvas canvas = new Canvas(output);  
        canvas.clipPath(path);
        
        canvas.drawBitmap(bmp, 0, 0, null);  
        
        return output;
	}
	
	private void get_bind_device_list() {
		ShareMuchClient.get_bind_device_list(new IHttpPostListener() {
			@Override
			public void onResponse(String response) {
				Debug.i(TAG, response);
				final BindDeviceListResponse res = ResponseParser
						.parseBindDeviceList(response);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The list is cleared before the success check, so a failed response
						// leaves it empty; the list view is told, so its count follows.
						listItem.clear();
						if (mAdapter != null)
							mAdapter.notifyDataSetChanged();
						if (res.isSuccess()) {
							// A successful but empty list means no device is bound, so the screen
							// falls back to logged out, which also stores IS_UNBIND.
							if (res.listItem.size() == 0) {
								isLogoutState();

							} else {
								listItem.addAll(res.listItem);
								// The login view is built when the event arrives, not here, so the
								// adapter is created only after listItem holds the new rows.
								EventManager.postMsgEvent(MessageEvent.MSG_ID_UPDATE_BIND_LIST);
							}
						}else
							showToast(res);
					}
				});
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	    
		// The server list is fetched only when a Facebook id and IS_BIND are both stored.
		// Otherwise the logged-out view is shown.
		if ((SmartDeviceEx.getFbId().isEmpty() == false) && (SmartDeviceEx.getBindStatus() == SmartDeviceEx.IS_BIND)) {
			get_bind_device_list();
		}
		else
			isLogoutState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A new adapter is built on every call over the same listItem, so rows always reflect its
	 * current contents.
	 */
	public void isLoginState() {
		for(int i=0;i<listItem.size();i++)
		{
		Debug.d(TAG, "deviceId ="+listItem.get(i).deviceId);
		}
		setFBCircleImage();
		m_FacebookName.setText(SmartDeviceEx.getFbName());
		m_FacebookName.setVisibility(View.VISIBLE);

		m_NoLoginView.setVisibility(View.GONE);
		m_LoginView.setVisibility(View.GONE);
		m_ListView.setVisibility(View.VISIBLE);

		mAdapter = new AccountListViewAdapter(SettingAccountActivity.this,R.layout.item_account_list, listItem);
		m_ListView.setAdapter(mAdapter);
	}

	public void isLogoutState() {
		// Also persists IS_UNBIND, which makes onStart choose the logged-out path next time.
		SmartDeviceEx.setBindStatus(this.getApplicationContext(), SmartDeviceEx.IS_UNBIND);
		
		m_NoLoginView.setVisibility(View.VISIBLE);
		m_LoginView.setVisibility(View.VISIBLE);
		m_ListView.setVisibility(View.GONE);
		m_OwnerIcon.setImageResource(R.drawable.pic_account);
		m_FacebookName.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_back:
			Intent intent = new Intent();
			intent.putExtra("BacktoPage", Pages.PAGE_HOME);
			setResult(RESULT_BACK_TO_PAGE, intent);
			finish();
			break;
		case R.id.btn_account:
			// The profile opens only with a Facebook id, an owner id, no bind pending and IS_BIND
			// stored; otherwise the tap is ignored.
			if ((SmartDeviceEx.getFbId().isEmpty() == false) && ((SmartDeviceEx.getOwnerId().length()>0)) && m_WaitOwnerID == false && (SmartDeviceEx.getBindStatus() == SmartDeviceEx.IS_BIND)){
			   Intent owner = new Intent(this, UserInfoActivity.class);
			   owner.putExtra("user_id", SmartDeviceEx.getOwnerId());
			   startActivityForResult(owner , REQUEST_NEXT_PAGE);
			}
			break;
		case R.id.account_fb_login:
			doFacebookLogin();
			break;
		}
	}
	private void doFacebookLogin() {
        // start Facebook Login
		FbUtil.login(SettingAccountActivity.this, new Session.StatusCallback() {
	      @Override
	      public void call(Session session, SessionState state, Exception exception) {
		    // Session callbacks can arrive after the activity started finishing; those are
		    // ignored.
		    if (!isFinishing()) {
		        Debug.d(TAG, "FbUtil.login StatusCallback");	
		    	if (state.equals(SessionState.CLOSED)) {
			          Debug.d(TAG, "SessionState.CLOSED");
		    	}
		    	if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
			          Debug.d(TAG, "SessionState.CLOSED_LOGIN_FAILED");
		    	}		    	
		    	if (state.equals(SessionState.OPENED)) {
	                // make request to the /me API
		          Debug.d(TAG, "SessionState.OPENED");
		          
	          	  // Set before the user fetch so the profile button stays disabled until sd_bind
	          	  // succeeds.
	          	  m_WaitOwnerID = true;
	          	  
	          	  FbUtil.getMeUserInfo(new FbUtil.GraphUserCallback2() {
		                @Override
		                public void onCompleted(GraphUser2 user, Response response) {
		                    if (user != null) {
		                    	String strCoverUrl = "";
		                    	// A user without a cover photo is stored with an empty cover URL.
		                    	if (user.getCover() != null) strCoverUrl = user.getCover().getSource();
		                    	SmartDeviceEx.updateFbUserInfo(getApplicationContext(), user.getId(), user.getName(), strCoverUrl);
		                        Debug.d(TAG, "user.getId()=" + user.getId());
		                        
	              				sd_bind();
			                }
		                    else {
		    	          	    // A failed fetch clears the stored user info and skips binding,
		    	          	    // leaving m_WaitOwnerID true.
		    	          	    SmartDeviceEx.updateFbUserInfo(getApplicationContext(), "", "", "");
			                }
		                }
	              });
		    	}
		    }
	      }
	    });
	}
	
	/**
	 * Clears the saved category list and closes the active session, removing its cached token.
	 */
	private void doFacebookLogout() {
		SmartDeviceEx.saveCategoryTypeList(getApplicationContext(), "");
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
	}

	@Override
	protected int getPageID() {
		return Pages.PAGE_SETTING_ACCOUNT;
	}

	public void onEventMainThread(MessageEvent event) {
		Debug.d("EventBus", "Receive Msg: " + event.getMessage());
		String error_string = "";
		switch (event.getMessage()) {
            case MessageEvent.MSG_ID_UPDATE_BIND_LIST:
            	// The view is chosen by the stored Facebook id alone, not by the bind status.
            	if ((SmartDeviceEx.getFbId().isEmpty() == false)) {
            		isLoginState();
            	}
            	else
            		isLogoutState();
            	m_ListView.removeFooterView(m_FooterView);
            	break;
            case MessageEvent.ERROR_TOAST:
            	// The error code from the event bundle is appended to the connection-error text.
            	int error_code = event.getData().getInt("error_code");
            	error_string = getString(R.string.error_code_connect)+error_code;
            	ActivityCommon.showAutoDismissMessage(this, error_string);
                break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventManager.unregister(this);
		EventManager.clearSkipMethodVerifications();
	}
	
	@Override
	
	protected boolean isFacebookEnabled() {
		// return false if you don't need facebook
		return true;
	}
	
	/**
	 * Rows are grouped under a header per device type. A header shows on the first row and
	 * wherever the type differs from the row above, so types phone, phone, pc give headers on rows
	 * 0 and 2. Input ordered by type gives one header per type.
	 */
	public class AccountListViewAdapter extends ArrayAdapter<BindItem> implements View.OnClickListener {
		
		public Context m_Context;
		private int m_Resource;
		private LayoutInflater m_Inflater;
		private ArrayList<BindItem> m_Objects = null;

		public AccountListViewAdapter(Context context, int resource,ArrayList<BindItem> objects) {
			super(context, resource, objects);
			m_Context = context;
			m_Objects = objects;
			m_Resource = resource;
			m_Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The row above is looked up to decide whether this row starts a new type group.
			BindItem item = m_Objects.get(position);
			BindItem preItem = null;
			if (position != 0) {
				preItem = m_Objects.get(position-1);
			}
						
			ViewHolder holder;
			if (convertView == null) {
				convertView = m_Inflater.inflate(m_Resource, parent, false);

				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.account_device_name);
				holder.title = (TextView) convertView.findViewById(R.id.account_title);
				holder.title_layout = convertView.findViewById(R.id.account_title_layout);
				holder.button = (Button) convertView.findViewById(R.id.account_unbind);
			
				convertView.setTag(holder);
			} 
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			// recycled rows must point at the device of the current position
			holder.deviceId = item.deviceId;
			// The button tag carries the device id that onClick reads back.
			holder.button.setTag(item.deviceId);
		
			if (preItem == null) {
				holder.title_layout.setVisibility(View.VISIBLE);
				setTitleText(holder.title, item.type);
			}
			else if (!preItem.type.equals(item.type)) {
				holder.title_layout.setVisibility(View.VISIBLE);
				setTitleText(holder.title, item.type);
			}
			else {
				holder.title_layout.setVisibility(View.GONE);
			}
			
			// A missing or empty device name falls back to the device id.
			if ((item.deviceName == null) || (item.deviceName.length() == 0))
				holder.name.setText(item.deviceId);
			else
				holder.name.setText(item.deviceName);

			// The row for this phone gets a different unbind label, and unbinding it also logs
			// out.
			if (SmartDeviceEx.getInstance().mDeviceID.equals(item.deviceId)) {
				holder.button.setText(R.string.account_unbind_localhost);
			} else {
				holder.button.setText(R.string.account_unbind);
			}
			
			holder.button.setOnClickListener(this);
			
			return convertView;
		}

		/**
		 * Types other than phone, pc and pad leave the header text as it was.
		 */
		private void setTitleText(TextView view, String type) {
			if (type.equals("phone"))
				view.setText(getString(R.string.account_phone));
			else if (type.equals("pc"))
				view.setText(getString(R.string.account_pc));
			else if (type.equals("pad"))
				view.setText(getString(R.string.account_pad));
		}
		
	    public class ViewHolder {  
	        TextView name; 
	        TextView title;
	        View    title_layout;
	        Button   button;
	        String deviceId;
	    }

		@Override
		public void onClick(View v) {
			// Reads the id set in getView; a null or empty tag is ignored.
			String deviceId = (String)v.getTag();
			if (deviceId != null && deviceId.length() > 0) {
				// Unbind local device
				if (SmartDeviceEx.getInstance().mDeviceID.equals(deviceId)) {
					// The session and stored Facebook fields are cleared before the server call;
					// sd_unbind with true then switches the screen to logged out on success.
					doFacebookLogout();
					DbUtility.saveSetting(getApplicationContext(),"FB_ID", "");
					DbUtility.saveSetting(getApplicationContext(),"FB_NAME", "");
					DbUtility.saveSetting(getApplicationContext(),"FB_FRIEND_IDS", "");
					SmartDeviceEx.updateFbUserInfo(getApplicationContext(), "", "", "");
					sd_unbind(deviceId, true);
				}
				// Unbind remote device
				else {
					sd_unbind(deviceId, false);
				}
			}
		}
	}

}
