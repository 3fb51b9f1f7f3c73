/*
 * Shows one user's profile and message board, loading each from the server through ShareMuchClient
 * callbacks that move their view and adapter work onto the UI thread with runOnUiThread. The
 * "user_id" extra decides isSelf, which picks the controls: the inbox badge on your own page,
 * follow and like buttons on someone else's, and the per-message hide, delete and reply buttons
 * set by MsgBaseAdapter. Follow and like clicks choose add or remove from the current m_user
 * status and then reload the whole profile through showUserInfo. Sending and replying reload the
 * board, while hiding and deleting patch the Msg in place and notify the adapter. The activity
 * registers with EventManager in onCreate and unregisters in onDestroy, and meanwhile
 * onEventMainThread refreshes the unread badge and shows connection errors.
 */
package com.fenrotix.ufiselect;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.readystatesoftware.viewbadger.BadgeView;
import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.data.Msg;
import com.fenrotix.ufiselect.api.data.User;
import com.fenrotix.ufiselect.api.response.BaseResponse;
import com.fenrotix.ufiselect.api.response.MsgResponse;
import com.fenrotix.ufiselect.api.response.UserInfoResponse;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;
import com.fenrotix.ufiselect.facebook.FbUtil;
import com.fenrotix.ufiselect.facebook.GraphUser2;
import com.fenrotix.ufiselect.popup.InputTextWindow;
import com.fenrotix.ufiselect.popup.SelectWindow;
import com.fenrotix.ufiselect.volley.UfiVolley;

public class UserInfoActivity extends BaseActivity{
	private static final String TAG = "UserInfoActivity";
	/**
	 * Id of the profile on screen, taken from the "user_id" extra in onCreate. It is compared as a
	 * string with the device owner's id and sent with every follow, like and board request.
	 */
	private String m_userid = "0";
	/**
	 * Stays null until the first successful showUserInfo response, so the click handlers below do
	 * nothing before the profile has loaded.
	 */
	private User m_user = null;
	/**
	 * Set only when the profile has a non-empty fbName. The adapter labels every reply with this
	 * name, because only the page owner is given the reply button.
	 */
	private String m_user_name = "";
	private MsgBaseAdapter m_msgadapter;
	/**
	 * True when the profile shown is the device owner's own. This flag drives which buttons appear
	 * both in onCreate and in each message row.
	 */
	private boolean isSelf = false;
	private ImageButton m_follow;
	private ImageButton m_like;
	/**
	 * Shared by the new-message and reply popups. Each opening replaces it, and its click listener
	 * reads the text back from whichever window is current.
	 */
	private InputTextWindow m_msg;
	/**
	 * Confirmation popup for deleting a message or a reply. It is kept in a field so that onStop
	 * can dismiss it.
	 */
	private SelectWindow m_select;
	/**
	 * Created only on your own page. updateMailBoxNumber does nothing while this is null.
	 */
	private BadgeView m_badge = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		
		CustomActionBar ABar = new CustomActionBar(this, this.getActionBar(), R.layout.actionbar_user_info);
		ABar.show(m_ActionBarClickListener);
		
		// Registered here and unregistered in onDestroy, so badge and error events reach
		// onEventMainThread for the whole life of the activity.
		EventManager.register(this);
		
		Intent intent = getIntent();
		m_userid = intent.getStringExtra("user_id");
		
		m_follow = (ImageButton)findViewById(R.id.user_info_btn_follow);
		m_like = (ImageButton)findViewById(R.id.user_info_btn_like);
		
		// The call is made on the owner id, so a missing extra (null m_userid) gives false here
		// instead of throwing.
		isSelf = SmartDeviceEx.getOwnerId().equals(m_userid);
		
		if(isSelf)
		{
			m_follow.setVisibility(View.GONE);
			m_like.setVisibility(View.GONE);
			ImageButton ib = (ImageButton) findViewById(R.id.user_info_btn_inbox);
			m_badge = new BadgeView(this, ib);
			// getDimension already returns pixels, so the size is passed as COMPLEX_UNIT_PX to
			// avoid scaling it a second time.
			m_badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.sp_pixel_32));
			// Shows the cached unread count right away. Later changes arrive as
			// MSG_ID_UPDATE_COUNT events.
			updateMailBoxNumber();
		}
		else
		{
			ImageButton ib = (ImageButton) findViewById(R.id.user_info_btn_inbox);
			ib.setVisibility(View.GONE);
		}
		
		m_msgadapter = new MsgBaseAdapter(this, R.layout.item_user_msg);
		ListView lv = (ListView) findViewById(R.id.user_info_list);
        lv.setAdapter(m_msgadapter);		

        Debug.d(TAG, "m_userid:" + m_userid);
        
        // The profile and board requests are independent, and their responses may come back in
        // either order.
        showUserInfo(m_userid);
        showMsg(m_userid);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs every time the page returns to the front, not only on first creation.
		ShareMuchData.startUpdateMailCount();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		// m_select is still null if no delete confirmation has been opened yet.
		if(m_select!=null)
		{
			m_select.dismiss();
		}
		return;
	}	
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		EventManager.unregister(this);
		return;
	}
	
	public void onUserFriendsClick(View v)
	{
		if(m_user!=null)
		{
			Intent intent = new Intent(this, UserFriendsActivity.class);
			intent.putExtra("user_name", m_user.fbName);
			// The owner id is formatted with %d and passed on as a decimal string, the same form
			// this activity expects for its own "user_id" extra.
			intent.putExtra("user_id", String.format("%d", m_user.owner));
			startActivityForResult(intent, REQUEST_NEXT_PAGE);
		}
	}
	
	public void onUserFollowClick(View v)
	{
		if(m_user!=null)
		{
			Intent intent = new Intent(this, UserFollowActivity.class);
			intent.putExtra("user_name", m_user.fbName);
			intent.putExtra("user_id", String.format("%d", m_user.owner));
			startActivityForResult(intent, REQUEST_NEXT_PAGE);
		}
	}
	
	public void onUserBookmarkClick(View v)
	{
		if(m_user!=null)
		{
			Intent intent = new Intent(this, UserBookmarkActivity.class);
			intent.putExtra("user_name", m_user.fbName);
			intent.putExtra("user_id", String.format("%d", m_user.owner));
			startActivityForResult(intent, REQUEST_NEXT_PAGE);
		}
	}
	
	public void onFollowClick(View v)
	{
		if(m_user!=null)
		{
			// A followStatus of 1 means the profile is already followed, so the click removes the
			// follow. Any other value adds it. Either way, the server reply reloads the profile to
			// update the icon.
			if(m_user.followStatus==1)
			{
				delFollow();
			}
			else
			{
				addFollow();
			}
		}
	}
	
	public void onLikeClick(View v)
	{
		if(m_user!=null)
		{
			// Same toggle as follow: a likeStatus of 1 clears the like and any other value adds
			// one.
			if(m_user.likeStatus==1)
			{
				clearLike();
			}
			else
			{
				addLike();
			}
		}
	}
	
	/**
	 * If the Facebook app is not installed, NameNotFoundException is swallowed and the link stays
	 * as given, so the system opens it with whatever app handles that URL.
	 */
	private void goFacebook(String link)
	{
		Debug.d(TAG, "link2:" + link);
		String facebookUrl = link;
		try
		{
	        int versionCode = getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
	        Debug.d(TAG, "versionCode:" + versionCode);
	        // newer Facebook apps open web links through the faceweb scheme
	        if (versionCode >= 3002850 && !link.startsWith("fb://"))
	        {
                facebookUrl = "fb://faceweb/f?href=" + link;
        	}
        }catch(PackageManager.NameNotFoundException e)
        {
        	    	
        }
		Intent ie = new Intent(Intent.ACTION_VIEW,Uri.parse(facebookUrl));
		startActivity(ie);	
	}
	
	public void onFacebookClick(View v)
	{
		if(m_user!=null)
		{
			// No Facebook id means there is nothing to look up, so the click is ignored.
			if(m_user.fbId!=null&&!m_user.fbId.isEmpty())
			{
				FbUtil.getUserInfo(m_user.fbId, new FbUtil.GraphUserCallback2() {
					
					@Override
					public void onCompleted(GraphUser2 user, Response response) {
						// The whole redirect is skipped unless the Graph lookup returned both a
						// link and a raw response.
						if(user!=null&&user.getLink()!=null&&response!=null&&response.getRawResponse()!=null)
						{
							Debug.d(TAG, "onFacebookClick:" + response.getRawResponse());
							Debug.d(TAG, "link:" + user.getLink());
							String facebookUrl="http://www.facebook.com/"+m_user.fbId;
							String url = "";
							if(user!=null&&user.getLink()!=null&&!user.getLink().isEmpty())
							{
								url = user.getLink();
								if(url.endsWith(facebookUrl))
								{
									url = "https://www.facebook.com/profile.php?id="+m_user.fbId;
								}
							}
							else
							{
								// Reached only when the link is an empty string, since a null link
								// is already rejected by the outer check.
								url = facebookUrl;
							}
							goFacebook(url);
						}
					}
				});
			}
		}
	}
	
	public void onInboxClick(View v)
	{
		Intent intent = new Intent(this, InboxActivity.class);
		startActivityForResult(intent, REQUEST_NEXT_PAGE);
	}
	
	private OnClickListener m_ActionBarClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
				case R.id.btn_back:
					onBackPressed();
					break;
				case R.id.btn_comment:
					// A fresh input window is built on each tap. Its send button posts only
					// non-empty text, and on success sendMsg reloads the board.
					m_msg = new InputTextWindow(UserInfoActivity.this, new OnClickListener(){
						@Override
						public void onClick(View v) {
							String msg = m_msg.getText();
							Debug.d(TAG, "msg:" + m_msg.getText());
							if(msg!=null&&!msg.isEmpty())
							{
								sendMsg(m_userid, m_msg.getText());
							}
						}
					});
					m_msg.show(UserInfoActivity.this.getString(R.string.user_info_input_msg));
					break;
				default:
					break;
			}
		}
		
	};
	
	@Override
	public void onBackPressed()
	{
		// Always reports RESULT_OK to the page that started this one, including another
		// UserInfoActivity opened from a message avatar.
		setResult(RESULT_OK); 
		finish();
	}

	@Override
	protected int getPageID() {
		return Pages.PAGE_USERINFO;
	}
	@Override
	protected boolean isFacebookEnabled()
	{
		return true;
	}	
	/**
	 * Session changes are ignored on this page.
	 */
	@Override
	protected void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
    /**
     * Binds Msg rows using the view holder pattern: the Holder is stored in the row's tag so
     * recycled rows skip findViewById. Because rows are reused, every bind first hides all four
     * action buttons and then re-shows them by the rules below.
     */
    class MsgBaseAdapter extends ArrayAdapter<Msg> {
        private LayoutInflater m_layoutInflater;
        private int m_resourceid;
        class Holder
        {
        	public NetworkImageView m_image;
        	public TextView m_owner;
        	public TextView m_time;
        	public TextView m_msg;
        	public ViewGroup m_reply;
        	public TextView m_reply_owner;
        	public TextView m_reply_time;
        	public TextView m_reply_text;
        	public ImageButton m_msg_hide;
        	public ImageButton m_msg_delete;
        	public ImageButton m_msg_reply;
        	public ImageButton m_reply_delete;
        }
    	
        public  MsgBaseAdapter(
                Context context, int resource
                ) {
            super(context, resource);
            m_layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            m_resourceid = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            Holder holder;
            
            if(view == null) {
                view = this.m_layoutInflater.inflate(this.m_resourceid, null);
                
                holder = new Holder();
                holder.m_image = (NetworkImageView) view.findViewById(R.id.item_user_msg_image);
                holder.m_owner = (TextView) view.findViewById(R.id.item_user_msg_owner);
                holder.m_time = (TextView) view.findViewById(R.id.item_user_msg_time);
                holder.m_msg = (TextView) view.findViewById(R.id.item_user_msg_text);
                holder.m_reply = (ViewGroup) view.findViewById(R.id.item_user_msg_reply);
                holder.m_reply_owner = (TextView) view.findViewById(R.id.item_user_msg_reply_owner);
                holder.m_reply_time = (TextView) view.findViewById(R.id.item_user_msg_reply_time);
                holder.m_reply_text = (TextView) view.findViewById(R.id.item_user_msg_reply_text);
                holder.m_msg_hide = (ImageButton) view.findViewById(R.id.item_btn_msg_hide);
                holder.m_msg_delete = (ImageButton) view.findViewById(R.id.item_btn_msg_delete);
                holder.m_msg_reply = (ImageButton) view.findViewById(R.id.item_btn_msg_reply);
                holder.m_reply_delete = (ImageButton) view.findViewById(R.id.item_btn_reply_delete);
                view.setTag(holder);
            }
            else
            {
            	holder = (Holder) view.getTag();
            }            	

            // getItem can return null, and in that case the row is returned without being rebound.
            final Msg data = getItem(position);

            if(data != null) {
            	holder.m_image.setImageUrl(data.msgOwnerImg, UfiVolley.getImageLoader());
            	holder.m_image.setErrorImageResId(R.drawable.broken);
            	holder.m_image.setDefaultImageResId(R.drawable.now_loading);
            	holder.m_owner.setText(data.msgOwnerName);
            	holder.m_time.setText(data.msgCreateTime);
            	holder.m_msg.setText(data.message);
            	holder.m_msg_hide.setVisibility(View.GONE);
            	holder.m_msg_delete.setVisibility(View.GONE);
            	holder.m_msg_reply.setVisibility(View.GONE);
            	holder.m_reply_delete.setVisibility(View.GONE);
            	// msgOwnerId is turned into a string with String.valueOf so it can be compared
            	// with the owner id string.
            	boolean isMymsg = SmartDeviceEx.getOwnerId().equals(String.valueOf(data.msgOwnerId));
            	if(isMymsg)
            	{
            		// The listener is cleared because a recycled row may still hold another row's
            		// avatar listener. Tapping your own avatar opens nothing.
            		holder.m_image.setOnClickListener(null);
            	}
            	else
            	{
	            	holder.m_image.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
			        		Intent intent = new Intent(UserInfoActivity.this, UserInfoActivity.class);
							intent.putExtra("user_id", String.valueOf(data.msgOwnerId));
			        		startActivityForResult(intent, REQUEST_NEXT_PAGE);
						}
	            	});   
            	}
            	
            	// Listeners are attached again on every bind so that each one captures the Msg of
            	// the row now shown, not the row this view held before.
            	holder.m_msg_hide.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						hideMsg(data);
					}	            		
            	});
            	holder.m_msg_delete.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						deleteMsg(v, data);
					}	            		
            	});
            	holder.m_msg_reply.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						replyMsg(v, data);
					}	            		
            	});
            	holder.m_reply_delete.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						deleteReplyMsg(v, data);
					}	            		
            	});
            	
            	// Worked cases: the page owner viewing someone else's message that has no reply
            	// sees hide, delete and reply. A visitor viewing their own message sees only
            	// delete.
            	if(isSelf)
            	{
            		holder.m_msg_hide.setVisibility(View.VISIBLE);
            		// A hideStatus of 1 shows the "hidden" icon, and any other value shows the
            		// "displayed" icon.
            		if(data.hideStatus==1)
            		{
            			holder.m_msg_hide.setImageResource(R.drawable.btn_message_hidden);
            		}
            		else
            		{
            			holder.m_msg_hide.setImageResource(R.drawable.btn_message_display);
            		}
            		holder.m_msg_delete.setVisibility(View.VISIBLE);
            	}
            	if(isMymsg)
            	{
            		holder.m_msg_delete.setVisibility(View.VISIBLE);
            	}
            	
            	// A reply is shown only when its text is non-empty, so deleteReplyMsg clears a
            	// reply by setting it to "".
            	if(data.reply!=null&&!data.reply.isEmpty())
            	{    
                	holder.m_reply.setVisibility(View.VISIBLE);
            		holder.m_reply_owner.setText(m_user_name);
                	holder.m_reply_time.setText(data.replyCreateTime);
                	holder.m_reply_text.setText(data.reply);
                	if(isSelf)
                	{
                		holder.m_reply_delete.setVisibility(View.VISIBLE);
                	}
            	}
            	else
            	{
            		holder.m_reply.setVisibility(View.GONE);
            		// The reply button appears only for the page owner, only on other people's
            		// messages, and only while no reply exists.
            		if(isSelf&&!isMymsg)
            		{
            			holder.m_msg_reply.setVisibility(View.VISIBLE);
            		}
            	}
            }
            
            return view;
        }
    }
    
    /**
     * Parses the response on the callback thread and sends all view changes to runOnUiThread.
     * m_user is replaced as a whole, so the follow and like toggles always act on the latest
     * server state.
     */
    private void showUserInfo(String userid)
    {
        ShareMuchClient.get_user_info(userid, new IHttpPostListener(){
			
			@Override
			public void onResponse(String response) {
				Debug.d(TAG, "msg: " + response);
				final UserInfoResponse res = ResponseParser.parseUserInfoResponse(response);
				if(res.isSuccess())
				{
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Debug.d(TAG, "showUserInfo: " + res.userInfo.owner);
							m_user = res.userInfo;
							TextView tv = (TextView) findViewById(R.id.user_info_name);
							// A profile without fbName keeps whatever name text was shown before,
							// and in that case m_user_name is left unchanged.
							if(tv!=null&&m_user.fbName!=null&&!m_user.fbName.isEmpty())
							{
								tv.setText(res.userInfo.fbName);
								m_user_name = res.userInfo.fbName;
							}
							tv = (TextView) findViewById(R.id.user_info_follows);
							if(tv!=null)
							{
								tv.setText(getString(R.string.user_info_follows_text) + "\n" + m_user.followByAmount);
							}
							tv = (TextView) findViewById(R.id.user_info_views);
							if(tv!=null)
							{
								tv.setText(getString(R.string.user_info_views_text) + "\n" + m_user.bookmarkViewAmount);
							}
							tv = (TextView) findViewById(R.id.user_info_exp);
							if(tv!=null)
							{
								tv.setText(getString(R.string.user_info_exp_text) + "\n" + m_user.exp);
							}
							tv = (TextView) findViewById(R.id.user_info_bookmarks);
							if(tv!=null)
							{
								tv.setText(getString(R.string.user_info_bookmarks_text) + "\n" + m_user.bookmarkAmount);
							}
							tv = (TextView) findViewById(R.id.user_info_likes);
							if(tv!=null)
							{
								tv.setText(getString(R.string.user_info_likes_text) + "\n" + m_user.likeCount);
							}
							NetworkImageView img = (NetworkImageView) findViewById(R.id.user_info_image);
							// The avatar is loaded only when an fbId exists. Otherwise the view
							// keeps its layout default.
							if(img!=null&&m_user.fbId!=null&&!m_user.fbId.isEmpty())
							{
								img.setImageUrl(FbUtil.getUserThumbnail(m_user.fbId), UfiVolley.getImageLoader());
								img.setDefaultImageResId(R.drawable.now_loading);
								img.setErrorImageResId(R.drawable.avatar_nobody);
							}
							// The like and follow buttons are updated even on your own page, where
							// they are hidden. A status of 1 shows the "done" icon on the lighter
							// grey background.
							if(m_user.likeStatus==1)
							{
								m_like.setImageResource(R.drawable.btn_master_liked);
								m_like.setBackgroundResource(R.color.rgb_131_131_131);
							}
							else
							{
								m_like.setImageResource(R.drawable.btn_master_like);
								m_like.setBackgroundResource(R.color.rgb_43_43_43);
							}
							if(m_user.followStatus==1)
							{
								m_follow.setImageResource(R.drawable.btn_master_followed);
								m_follow.setBackgroundResource(R.color.rgb_131_131_131);
							}
							else
							{
								m_follow.setImageResource(R.drawable.btn_master_follow);								
								m_follow.setBackgroundResource(R.color.rgb_43_43_43);
							}
						}
					});
				}
				else
				{
					showToast(res);
				}
			}
		});
    }

    /**
     * Replaces the whole board on the UI thread. clear and then addAll leave the list holding
     * exactly the server's items.
     */
    private void showMsg(String userid)
    {
        ShareMuchClient.user_msg_board_list(userid, new IHttpPostListener(){
			
			@Override
			public void onResponse(String response) {
				final MsgResponse res = ResponseParser.parseMsgResponse(response);
				Debug.d(TAG, "msg: " + response);
				if(res.isSuccess())
				{
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							m_msgadapter.clear();
							m_msgadapter.addAll(res.listItem);
						}
					});
				}		
				else
				{
					showToast(res);
				}
			}
		});
    }
    
    /**
     * On success the board is fetched again instead of adding the message locally, so the list
     * matches the server's copy.
     */
    private void sendMsg(final String userid, String msg)
    {
    	ShareMuchClient.user_msg_board_add(userid, msg, new IHttpPostListener(){
			
			@Override
			public void onResponse(String response) {
				Debug.d(TAG, "msg: " + response);
				final BaseResponse res = ResponseParser.parseResult(response);
				if(res.isSuccess())
				{
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showMsg(userid);
						}
					});
				}
				else
				{
					showToast(res);
				}
			} 			
    	});    	
    }
    
    /**
     * The refresh calls showUserInfo straight from the callback, which is fine because
     * showUserInfo does its own runOnUiThread.
     */
    private void addFollow()
    {
        ShareMuchClient.add_follow(ListItem.ITEM_TYPE_OWNER, m_userid, 0, new IHttpPostListener(){
			
			@Override
			public void onResponse(String response) {
				Debug.d(TAG, "msg: " + response);
				BaseResponse res = ResponseParser.parseResult(response);
				if(res.isSuccess())
				{
					showUserInfo(m_userid);
					ActivityCommon.showAutoDismissMessage(UserInfoActivity.this, getString(R.string.user_info_text_add_follow));
				}
				else
				{
					showToast(res);
				}
			}
		});    	
    }
    
    /**
     * Mirrors addFollow. On success the profile is reloaded so the follow icon and counts come
     * from the server.
     */
    private void delFollow()
    {
        ShareMuchClient.delete_follow(ListItem.ITEM_TYPE_OWNER, m_userid, new IHttpPostListener(){
			
			@Override
			public void onResponse(String response) {
				Debug.d(TAG, "msg: " + response);
				BaseResponse res = ResponseParser.parseResult(response);
				if(res.isSuccess())
				{
					showUserInfo(m_userid);
					ActivityCommon.showAutoDismissMessage(UserInfoActivity.this, getString(R.string.user_info_text_del_follow));
				}
				else
				{
					showToast(res);
				}
			}
		});    	
    }    
    
    /**
     * On success the profile is reloaded instead of flipping likeStatus locally.
     */
    private void addLike()
    {
        ShareMuchClient.add_like(ListItem.ITEM_TYPE_OWNER, m_userid, new IHttpPostListener(){
			
			@Override
			public void onResponse(String response) {
				Debug.d(TAG, "msg: " + response);
				BaseResponse res = ResponseParser.parseResult(response);
				if(res.isSuccess())
				{
					showUserInfo(m_userid);
					ActivityCommon.showAutoDismissMessage(UserInfoActivity.this, getString(R.string.user_info_text_add_like));
				}
				else
				{
					showToast(res);
				}
			}
		});    	
    }
    /**
     * Clears the like on the server, then reloads the profile for the new icon and count.
     */
    private void clearLike()
    {
        ShareMuchClient.clear_like_status(ListItem.ITEM_TYPE_OWNER, m_userid, new IHttpPostListener(){
			
			@Override
			public void onResponse(String response) {
				Debug.d(TAG, "msg: " + response);
				BaseResponse res = ResponseParser.parseResult(response);
				if(res.isSuccess())
				{
					showUserInfo(m_userid);
					ActivityCommon.showAutoDismissMessage(UserInfoActivity.this, getString(R.string.user_info_text_del_like));
				}
				else
				{
					showToast(res);
				}
			}
		});    	
    }
    
    private void hideMsg(final Msg msg)
    {
    	// Asks for the opposite state: a hideStatus of 1 sends 0, and any other value, such as 0,
    	// sends 1.
    	final int finalStatus = (msg.hideStatus==1)?0:1;
        ShareMuchClient.user_msg_board_hide(msg.msgId, finalStatus, new IHttpPostListener(){
			
			@Override
			public void onResponse(String response) {
				Debug.d(TAG, "msg: " + response);
				BaseResponse res = ResponseParser.parseResult(response);
				if(res.isSuccess())
				{
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// The local Msg changes only after the server confirms.
							// notifyDataSetChanged then rebinds the row so the hide icon matches
							// the new state.
							msg.hideStatus = finalStatus;
							m_msgadapter.notifyDataSetChanged();
						}
					});
				}
				else
				{
					showToast(res);
				}
			}
		});    	    	
    }
    
    private void deleteMsg(View v, final Msg msg)
    {
    	// Only the dialog's right button deletes. Any other button just closes the popup.
    	m_select = new SelectWindow(this, new OnClickListener(){

			@Override
			public void onClick(View v) {
				m_select.dismiss();
				switch(v.getId())
				{
					case R.id.dialog_select_right:
				        ShareMuchClient.user_msg_board_delete(msg.msgId, new IHttpPostListener(){
							
							@Override
							public void onResponse(String response) {
								Debug.d(TAG, "msg: " + response);
								BaseResponse res = ResponseParser.parseResult(response);
								if(res.isSuccess())
								{
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											// Removes the same Msg instance this row was bound to,
											// so no reload is needed.
											m_msgadapter.remove(msg);
										}
									});
								}
								else
								{
									showToast(res);
								}
							}
						});    								
						break;				
					default:
						
						break;
				}
			}	
			
		});
    	// The prompt shows the message text after the confirmation string.
    	m_select.show(getString(R.string.user_info_confirm_delete_msg) + msg.message, R.drawable.btn_cancel_mb, R.drawable.btn_confirm_mb);    	    	
    }
    
    private void deleteReplyMsg(View v, final Msg msg)
    {
    	// Same confirmation flow as deleteMsg, but only the reply is deleted on the server and the
    	// message stays.
    	m_select = new SelectWindow(this, new OnClickListener(){

			@Override
			public void onClick(View v) {
				m_select.dismiss();
				switch(v.getId())
				{
					case R.id.dialog_select_right:
				        ShareMuchClient.user_msg_board_delete_reply(msg.msgId, new IHttpPostListener(){
							
							@Override
							public void onResponse(String response) {
								Debug.d(TAG, "msg: " + response);
								BaseResponse res = ResponseParser.parseResult(response);
								if(res.isSuccess())
								{
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											// The empty string hides the reply block on the next
											// bind and, for the page owner on someone else's
											// message, brings the reply button back.
											msg.reply = "";
											m_msgadapter.notifyDataSetChanged();
										}
									});
								}
								else
								{
									showToast(res);
								}
							}
						});    								
						break;				
					default:
						
						break;
				}
			}	
			
		});
    	// Uses the same confirmation string as deleting a message, followed by the reply text.
    	m_select.show(getString(R.string.user_info_confirm_delete_msg) + msg.reply, R.drawable.btn_cancel_mb, R.drawable.btn_confirm_mb);    	    	
    }

    private void replyMsg(View v, final Msg msg)
    {
		// Replaces m_msg, so the listener reads the text from this reply window. Empty text sends
		// nothing.
		m_msg = new InputTextWindow(this, new OnClickListener(){
			@Override
			public void onClick(View v) {
				String text = m_msg.getText();
				Debug.d(TAG, "msg:" + m_msg.getText());
				if(text!=null&&!text.isEmpty())
				{
			        ShareMuchClient.user_msg_board_reply(msg.msgId, text, new IHttpPostListener(){
						
						@Override
						public void onResponse(String response) {
							Debug.d(TAG, "msg: " + response);
							BaseResponse res = ResponseParser.parseResult(response);
							if(res.isSuccess())
							{
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										// The board is reloaded so the new reply and its time come
										// from the server.
										showMsg(m_userid);
									}
								});
							}
							else
							{
								showToast(res);
							}
						}
					});    								
				}
			}
		});
		m_msg.show(getString(R.string.user_info_input_reply));    	    	
    }

    public void onEventMainThread(MessageEvent event) 
    {
    	Debug.d(TAG, "Receive Msg: " + event.getMessage());
    	// MSG_ID_UPDATE_COUNT refreshes the badge. ERROR_TOAST shows a connection error, and any
    	// other message is ignored.
    	switch(event.getMessage())
    	{
    		case MessageEvent.MSG_ID_UPDATE_COUNT:
    			updateMailBoxNumber();
        		break;        		
    		case MessageEvent.ERROR_TOAST:   			   			
    			// Bundle.getInt returns 0 when "error_code" is absent. For code 500 the text is
    			// the connect-error string followed by "500".
    			int error_code = event.getData().getInt("error_code");
    			String error_string = getString(R.string.error_code_connect) + error_code;
    			ActivityCommon.showAutoDismissMessage(this, error_string);
    			break;
    		default:
    			break;
    	}
    }   
    
    /**
     * Keeps the badge to a single character. For example, 12 shows "N", 3 shows "3", and 0 or a
     * negative count hides the badge.
     */
    private void updateMailBoxNumber()
    {
    	if(m_badge!=null)
    	{
    		int number = ShareMuchData.getUnreadMailCount();
    		if(number>9)
    		{
        		m_badge.setText("N");
        		m_badge.show();        		
    		}
    		else
    		if(number>0)
    		{
        		m_badge.setText(String.valueOf(number));
        		m_badge.show();
    		}
    		else
    		{
    			m_badge.hide();
    		}
    	}
    }
}
