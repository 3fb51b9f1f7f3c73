/*
 * Shows a user's followed lists in a paged ListView and lets the viewer open, share, follow or
 * like each one. onCreate reads the user id and name from the intent, builds the list, action bar
 * and option popup, then calls showFollow with an empty page token. Each response is handled on
 * the UI thread, replacing or appending rows in m_FollowItems and keeping the next token in
 * m_NextPage, while the adapter's getView asks for the next page once the last row is drawn. Long
 * clicks and the option icon both go through showMenu, which remembers the chosen row so
 * like-count events from the event bus update it. A Facebook share holds its two items in fields
 * and, without an open session, sets requestShare so onSessionStateChange finishes the share after
 * login.
 */
package com.fenrotix.ufiselect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.FacebookDialog;
import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.response.ListItemResponse;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;
import com.fenrotix.ufiselect.facebook.FbUtil;
import com.fenrotix.ufiselect.popup.OptionWindow;
import com.fenrotix.ufiselect.popup.ShareTo3rdPartyApp;
import com.fenrotix.ufiselect.volley.UfiVolley;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserFollowActivity extends BaseActivity implements AdapterView.OnItemLongClickListener, ShareTo3rdPartyApp.IOnShare3rdPartyAppItemClickListener 
{
	private final static String TAG = "UserFollowActivity";
	private CustomActionBar m_ActionBar;
	private String m_userid = "0";
	private String m_username = "";
	private ScrollController m_scroll_controller;
	/**
	 * Backing list handed to the adapter itself, so appending a later page here and calling
	 * notifyDataSetChanged is enough to show it.
	 */
	private ArrayList<ListItem> m_FollowItems = new ArrayList<ListItem>();
	private UserFollowBaseAdapter m_followsadapter;
	private ListView m_listview;
	/**
	 * Page token for the next request; replaced only by a successful response and read by getView
	 * to decide whether more rows exist.
	 */
	private String m_NextPage = "";
	// Set while a page request is in flight, so the last row shown again asks for no second copy.
	private boolean m_bWaitForResponse = false;
	private OptionWindow menu;
	/**
	 * Row last chosen through showMenu; like-count messages from the event bus change this item's
	 * fields.
	 */
	private ListItem LongClickItem; 
	private View m_FooterView;
    /**
     * Items waiting to be shared to Facebook, set in onShare2Faceook and cleared after
     * onSessionStateChange shares them.
     */
    private ListItem m_shareParentItem;
    private ListItem m_shareSelectedItem;
    /**
     * Set when a Facebook share has to wait for a session to open; onSessionStateChange shares
     * only while it is true.
     */
    private boolean requestShare = false;
    private boolean requestPublish = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_follow);
		m_scroll_controller = new ScrollController(this, getWindow().getDecorView().getRootView());
		m_listview = (ListView)findViewById(R.id.user_follow_list);
		m_listview.setOnItemLongClickListener(this);
		// The loading footer is attached before showFollow sets any adapter, an order older
		// ListView versions require for footers.
		m_FooterView = ActivityCommon.addListViewFooterLoading(this, m_listview);
		m_scroll_controller.setControlledListView(m_listview);
		menu = new OptionWindow(this);
		// Share choices in the popup come back to onShare2Faceook and onShare2Line below.
		menu.setShare3rdPartyAppItemClickListener(UserFollowActivity.this);
		m_listview.setOnItemClickListener(m_OnItemClickListener);
		m_ActionBar = new CustomActionBar(this, getActionBar(), R.layout.actionbar_default_back);
		m_ActionBar.show(m_ActionBarClickListener);
		// Both registrations are undone in onDestroy; while registered, this activity gets message
		// events in onEventMainThread.
		EventManager.register(this);
		EventManager.register(m_ActionBar);
		m_userid = getIntent().getStringExtra("user_id");
		m_username = getIntent().getStringExtra("user_name");
		// On the owner's own page the name from the intent is replaced by a localized label, so
		// the title reads as the viewer's own follows.
		if (isSelf())
		{
			m_username = getString(R.string.user_self);
		}
		TextView tv = (TextView)findViewById(R.id.user_follow_title);
		if (tv!=null)
		{
			tv.setText(m_username+getString(R.string.user_follow_title_postfix_text));
		}
		// An empty token asks for the first page, which also creates the adapter.
		showFollow(m_userid, m_NextPage);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches both startActivityForResult calls in this class. Result 3
		// reapplies the scroll settings and reloads the list from its first page; result 4 only
		// reapplies the settings.
		if ( requestCode == REQUEST_NEXT_PAGE )
		{
			if ( resultCode == RESULT_UPDATE_SCROLL_WITH_DATA )
			{
				m_scroll_controller.updateSetting();
				showFollow(m_userid, "");
			}
			else if ( resultCode == RESULT_UPDATE_SCROLL )
			{
				m_scroll_controller.updateSetting();
			}
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		ActivityCommon.ShowActionBarUserIcon(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		EventManager.unregister(this);
		EventManager.unregister(m_ActionBar);
	}
	
	@Override
	public void onBackPressed()
	{
		// The caller receives RESULT_OK whether the user leaves by the back key or the action bar
		// button.
		setResult(RESULT_OK);
		this.finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back closes the popup first; the key still goes on to the base class, so the normal
			// back handling follows.
			if(menu != null){
				menu.close();
			}
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected int getPageID() {
		return Pages.PAGE_USER_FOLLOW;
	}
	
	private View.OnClickListener m_ActionBarClickListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			switch (v.getId()) 
			{
			case R.id.btn_back:
				onBackPressed();
				break;
			default:
				break;
			}
		}
	};	

	/**
	 * Handles three message ids; a like-count message with state "++" raises the remembered row's
	 * count and marks it liked, for example 5 becomes 6, while "--" lowers it and clears the mark,
	 * and any other state changes nothing.
	 */
	public void onEventMainThread(MessageEvent event)
	{	
		Debug.d("EventBus", "Receive Msg: " + event.getMessage());
		switch (event.getMessage())
		{
		case MessageEvent.MSG_ID_CLOSE_POPUP_WINDOW:
		{
			if ( menu != null )
			{
				menu.close();		
			}
			Debug.d("UserFollowActivity", "MessageEvent.MSG_ID_CLOSE_POPUP_WINDOW");
		}break;
		case MessageEvent.MSG_ID_UPDATE_LISTITEM_LIKE_COUNT:
		{
			Bundle bundle = event.getData();
			String state = (String)bundle.getCharSequence("state");
			if (state.equals("++")){
				LongClickItem.likeCount++;
				LongClickItem.likeStatus = 1;
				m_followsadapter.notifyDataSetChanged();
			}
			if (state.equals("--")){
				LongClickItem.likeCount--;
				LongClickItem.likeStatus = 0;
				m_followsadapter.notifyDataSetChanged();
			}
		}break;
		
		case MessageEvent.ERROR_TOAST:{
			Bundle bundle = event.getData();
			int error_code = bundle.getInt("error_code");	
			// The shown text is the connection-error string with the numeric code appended
			// directly after it.
			String error_string = getString(R.string.error_code_connect) + error_code;
			ActivityCommon.showAutoDismissMessage(this, error_string);
		}break;
		
		}
	}	

	private boolean isSelf()
	{
		return SmartDeviceEx.getOwnerId().equals(m_userid);
	}
	
	private void showFollow(final String userid, final String nextPage)
	{
		m_bWaitForResponse = true;
		// Parsing happens in the callback, and all view and field updates are moved to the UI
		// thread through runOnUiThread.
		ShareMuchClient.get_follow2(userid, nextPage, new IHttpPostListener()
		{
			public void onResponse(String response) 
			{
				Debug.d("UserFollowActivity","get_follow2:"+response);
				final ListItemResponse res = ResponseParser.parseListItemResponse(response);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						// Cleared before the success check, so a failed page does not block later
						// fetches; m_NextPage is unchanged then, and showing the last row again
						// retries the same token.
						m_bWaitForResponse = false;
						if (res.isSuccess())
						{
							// An empty page token means this is the first page. Only this branch
							// replaces the rows and creates and attaches the adapter; later pages
							// reuse it.
							if (nextPage.length()==0)
							{
								m_FollowItems.clear();
								m_FollowItems.addAll(res.listItem);								
								m_followsadapter = new UserFollowBaseAdapter(UserFollowActivity.this, R.layout.item_user_follow, m_FollowItems);
								m_listview.setAdapter(m_followsadapter);
								
								if (res.listItem!=null && res.listItem.size()>0)
								{
									//Set default background image
    								String url = "";
    								// The first row with a non-null, non-empty imgUrl supplies the
    								// header background image.
    								for (ListItem i : res.listItem)
    								{
    									if (i.imgUrl!=null && !i.imgUrl.isEmpty())
    									{
    										url = i.imgUrl;
    										break;
    									}
    								}
    								NetworkImageView image = (NetworkImageView)findViewById(R.id.user_follow_bg);
    								image.setImageUrl(url, UfiVolley.getImageLoader());
    								image.setErrorImageResId(R.drawable.broken);
								}
								
							}else
							{
								m_FollowItems.addAll(res.listItem);
								m_followsadapter.notifyDataSetChanged();
							}
							m_NextPage = res.nextPage;
						}else
						{
							UserFollowActivity.this.showToast(res);
						}
						// This check also runs for failed responses, so any response without a
						// next token takes the loading footer away.
						if ( res.nextPage==null || res.nextPage.length()==0)
						{	//最後一頁
							m_listview.removeFooterView(m_FooterView);
						}
					}
				});		
			}
		});		
	}	
	

	/**
	 * Row adapter that keeps the looked-up child views of each inflated row in a Holder stored as
	 * the view's tag, so recycled rows skip the findViewById calls.
	 */
	class UserFollowBaseAdapter extends ArrayAdapter<ListItem> {
		private LayoutInflater m_layoutInflater;
		private int mLayoutResourceId;

		public UserFollowBaseAdapter(Context context, int layoutResourceId, List<ListItem> items) {
			super(context, layoutResourceId, items);
			m_layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mLayoutResourceId = layoutResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			Holder holder;
			final ListItem data = getItem(position);
			if(convertView == null)
			{
				v = m_layoutInflater.inflate(mLayoutResourceId, null);
				holder = new Holder();
	   			holder.m_headImage = (ImageView) v.findViewById(R.id.item_user_follow_head_img);
	   			holder.m_title = (TextView) v.findViewById(R.id.item_user_follow_text);;
	   			holder.m_likes = (TextView) v.findViewById(R.id.item_user_follow_likes);
	   			holder.m_follows = (TextView) v.findViewById(R.id.item_user_follow_follows);
	   			holder.m_followsIcon = (ImageView) v.findViewById(R.id.first_viewpage_image);
	   			holder.m_likeIcon = (ImageView) v.findViewById(R.id.item_user_follow_like_img);
	   			holder.m_user_follow_like = v.findViewById(R.id.user_follow_like);
	   			holder.m_typeImage = (NetworkImageView) v.findViewById(R.id.item_user_type_head_img);
	   			holder.m_optionImage = (ImageView) v.findViewById(R.id.item_user_follow_option);				
	   			v.setTag(holder);
			}
			else
			{
				v=convertView;
				holder = (Holder) v.getTag();
				
			}
			
			if (data != null) {
	   			// The option icon's view id is set to the row position; its click handler reads it
	   			// back with getId, so row 3 opens the menu for m_FollowItems.get(3).
	   			holder.m_optionImage.setId(position);
	   			if(data.hot == 1){
					// Hot rows get an opaque red background behind the head image; all others get
					// a fully transparent one, which clears the red from a recycled row.
					holder.m_headImage.setBackgroundColor(0xffff0000);
				}else{
					holder.m_headImage.setBackgroundColor(0x00000000);
				}
            	holder.m_title.setText(data.title);
            	// The follows field shows the item's video count, formatted as a plain decimal.
            	holder.m_follows.setText(String.format("%d", data.videoCount));
            	holder.m_likes.setText(String.format("%d", data.likeCount));
            	if (data.type==ListItem.ITEM_TYPE_BOOKMARK)
	            {
            		// The owner id is kept in the tag so the click handler below can open that
            		// owner's page; the avatar comes from the item's Facebook id.
            		holder.m_typeImage.setTag(data.owner);	            	
	            	holder.m_user_follow_like.setVisibility(View.VISIBLE);	            	
	            	holder.m_typeImage.setImageUrl(FbUtil.getUserThumbnail(data.fbId), UfiVolley.getImageLoader());
	            	holder.m_typeImage.setDefaultImageResId(R.drawable.now_loading);		      	
		      		holder.m_typeImage.setErrorImageResId(R.drawable.now_loading);
		      		holder.m_typeImage.setVisibility(View.VISIBLE);
	            }
	            else if (data.type==ListItem.ITEM_TYPE_PLAYLIST)
	            {	            	
	            	holder.m_typeImage.setVisibility(View.VISIBLE);
	            	holder.m_typeImage.setDefaultImageResId(R.drawable.avatar_youtube);	            	
	            	// A recycled type-1 row leaves its owner and thumbnail: drop both.
	            	holder.m_typeImage.setTag(null);
	            	holder.m_typeImage.setImageUrl(null, UfiVolley.getImageLoader());
	            	holder.m_user_follow_like.setVisibility(View.GONE);	            	
	            	
	            }
	            else
	            {
		      		// Rows that are neither bookmarks nor playlists hide the type image but keep
		      		// its space, and hide the like area.
		      		holder.m_typeImage.setVisibility(View.INVISIBLE);
		      		holder.m_user_follow_like.setVisibility(View.GONE);
	            }
            	changeCountIcon(holder.m_followsIcon);
	   		}
	   		
	   		// Showing the last row loads the next page, unless one is already on its way. A null or
	   		// empty m_NextPage means no further page, so nothing is fetched.
	   		if (position==getCount()-1 && !m_bWaitForResponse && m_NextPage!=null && m_NextPage.length()>0)
	   		{	//轉到最後一頁就自動抓取下一頁
	   			showFollow(m_userid, m_NextPage);
	   		}
	   		// Listeners are set again on every call because a recycled view may have belonged to
	   		// another row.
	   		holder.m_optionImage.setOnClickListener(new View.OnClickListener() {	
	   			@Override
	   			public void onClick(View optionView) {
	   				int id = optionView.getId();
	   				showMenu(id);
	   			}
	   		});
	   		
	   		holder.m_typeImage.setOnClickListener(new View.OnClickListener() {
		   			@Override
		   			public void onClick(View typeView) {
		   				String owner = (String) typeView.getTag();
		   				// Only a non-empty owner tag navigates, so playlist rows, whose tag was
		   				// cleared, ignore clicks on the type image.
		   				if (owner!=null && !owner.isEmpty())
		   				{
		   					gotoOwnerPage(owner);
		   				}
		   			}
		   		});
	   					
			return v;
	   	}
		
		class Holder
		{
			ImageView m_headImage;
			TextView m_title;
			TextView m_likes;
			TextView m_follows;
			ImageView m_followsIcon;
			ImageView m_likeIcon;
			View m_user_follow_like;
			NetworkImageView m_typeImage;
			ImageView m_optionImage;
			int m_position;
		}

		private void changeCountIcon(ImageView iconView) {
			if (iconView != null) {
				String order = SmartDeviceEx.getApiQueryOrder();
				// Only the order "hotList" shows the popular icon; any other value, null included,
				// shows the amount icon.
				if (!"hotList".equals(order)) {
					iconView.setImageResource(R.drawable.ico_amount_s);
				} else {
					iconView.setImageResource(R.drawable.ico_popular_s);
				}
			}
		}
	}
	
	@Override
	protected boolean isFacebookEnabled() {
		return true;
	}
	
	@Override
	protected void onSessionStateChange(Session session, SessionState state, Exception exception) {
		// Nothing happens until the session is open.
		if (session == null || session.isOpened() == false) {
			return;
		}

		List<String> permissions = session.getPermissions();
		final List<String> PERMISSIONS = Arrays.asList("publish_actions");

		// The deferred share runs once, then the items and flags are cleared so a later session
		// change does not share again.
		if (requestShare) {
			ShareTo3rdPartyApp.shareToFacebook(this, m_UiLifecycleHelper, m_shareParentItem, m_shareSelectedItem);
			m_shareParentItem = null;
			m_shareSelectedItem = null;
			requestShare = false;
			requestPublish = false;
		}
	}	
	
	/**
	 * Picks the popup mode from whether the page is the viewer's own, the item type, the follow
	 * status and the like status; for example, on another user's page a liked bookmark the viewer
	 * does not follow gets OtherFollowCancelLikeMode.
	 */
	private void showMenu(int position){
		// display share 
   		final ListItem item = m_FollowItems.get(position);
   		menu.setLongClickItem(item);
   		int likeStatus = item.likeStatus;
   		boolean status = ShareMuchData.getFollowStatus(item.uid);
   		// On the viewer's own page the follow status is not consulted; playlists always offer
   		// cancel-follow, and other rows depend only on the like status.
   		if (m_userid.equals(SmartDeviceEx.getOwnerId()))
   		{
   			if (item.type==ListItem.ITEM_TYPE_PLAYLIST)
   			{
   				menu.show(OptionWindow.NormalCancelFollowMode);
   			}   			
   			else if(likeStatus == 1)
   			{
   				menu.show(OptionWindow.OtherCanceFollowCancelLikeMode);
   			}
   			else
   			{
   				menu.show(OptionWindow.MyFollowMode);
   			}
   		}   		
   		else{
   			Debug.d(TAG, "status=" + status + "likeStatus="+ likeStatus + "type=" + item.type);
   			if (item.type==ListItem.ITEM_TYPE_PLAYLIST)
   			{
   				if (status)
   					menu.show(OptionWindow.NormalCancelFollowMode);
   				else
   					menu.show(OptionWindow.NormalMode);
   			}
   			else if ((status && likeStatus == 1))
   			{
   				menu.show(OptionWindow.OtherCanceFollowCancelLikeMode);
   			}
   			else if ((!status && likeStatus == 1))
   			{
   				menu.show(OptionWindow.OtherFollowCancelLikeMode);
   			}
   			else if (status &&  likeStatus != 1)
   			{
   				menu.show(OptionWindow.OtherCanceFollowLikeMode);
   			}
   			else if(!status && likeStatus != 1)
   			{
   				menu.show(OptionWindow.OtherFollowLikeMode);
   			} 
   		}
   		// Stored after the menu opens, so like-count messages sent from the menu change this row.
   		LongClickItem = item;
	}
	
	private void gotoOwnerPage(String owner)
	{
		Intent intent = new Intent(UserFollowActivity.this, UserInfoActivity.class);
		intent.putExtra("user_id", owner);
		// The same request code as the item click, so onActivityResult treats a return from either
		// page alike.
		startActivityForResult(intent, REQUEST_NEXT_PAGE);	
	}
	
	private AdapterView.OnItemClickListener m_OnItemClickListener = new AdapterView.OnItemClickListener 
	(        
			) 
        {
            public void onItemClick(AdapterView<?> parent,
                View view, int position, long id) 
            {
            	ListItem item = (ListItem)m_followsadapter.getItem(position);            

	    		Intent intent = new Intent(UserFollowActivity.this, VideoListActivity.class);
	    		intent.putExtra("ListMode", "normal");
	    		// The whole item goes to the video list as an extra, along with the "normal" list
	    		// mode.
	    		intent.putExtra("ListItem", item);
	    		startActivityForResult(intent, REQUEST_NEXT_PAGE);
            }
        };
	

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    	// Uses the list position directly as the index into m_FollowItems, like the option icon
    	// does.
    	showMenu(position);
    	// Consumed, so the item click does not also fire.
    	return true;
    }    
    
    @Override
    public void onShare2Faceook(ListItem parentItem, ListItem selectedItem) {

        // The share is recorded before any Facebook check, so it is saved even if the user never
        // logs in.
        SmartDeviceEx.saveShareBehavior(this, selectedItem);

        // Kept in fields because the share may only finish later in onSessionStateChange.
        m_shareParentItem = parentItem;
        m_shareSelectedItem = selectedItem;
        checkFacebookPublishActionsPermission(this);
	}

    @Override    
	public void onShare2Line(ListItem parentItem, ListItem selectedItem) {

        SmartDeviceEx.saveShareBehavior(this, selectedItem);

        String strShareLink = ShareTo3rdPartyApp.generateShareTo3rdPartyAppLink(parentItem, selectedItem, "line");
        ShareTo3rdPartyApp.shareToLine(UserFollowActivity.this, selectedItem.title, strShareLink);
	}

    private void checkFacebookPublishActionsPermission(Activity activity) {
        // Shares at once only when the share dialog can be shown and the active session is already
        // open; otherwise falls through to opening a session.
        if (FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG) && Session.getActiveSession().isOpened()) {

            List<String> permissions = Session.getActiveSession().getPermissions();

            final List<String> PERMISSIONS = Arrays.asList("publish_actions");

            // 直接分享
            ShareTo3rdPartyApp.shareToFacebook(this, m_UiLifecycleHelper, m_shareParentItem, m_shareSelectedItem);
            return;
        }

        // With requestShare set, the share completes in onSessionStateChange once an open session
        // is reported.
        requestShare = true;
        requestPublish = false;

        // Passing true allows the login UI to be shown if no cached session can be opened.
        Session.openActiveSession(activity, true, m_fb_callback);
	}

}
