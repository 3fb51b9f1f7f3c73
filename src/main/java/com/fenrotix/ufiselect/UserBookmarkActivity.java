/*
 * Shows one user's bookmarks grouped by folder in an expandable list, loading them from the server
 * one page at a time. onCreate reads the user id and name from the intent, builds an adapter over
 * the shared folder list and folder-to-items map, and starts the first load; EventManager messages
 * and a return from the video list start the load again. Each child row's view id packs its group
 * and child positions, and the click and long-click handlers unpack it through the adapter to find
 * the item, then open the video list or the option menu. Facebook sharing opens the share dialog
 * at once when a session is open; otherwise it opens a session, and onSessionStateChange finishes
 * the share.
 */
package com.fenrotix.ufiselect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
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
import com.fenrotix.ufiselect.popup.OptionWindow;
import com.fenrotix.ufiselect.popup.ShareTo3rdPartyApp;
import com.fenrotix.ufiselect.volley.UfiVolley;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is its own click, long-click and share-item listener, so every child row and the
 * option window call back into it.
 */
@SuppressWarnings("deprecation")
public class UserBookmarkActivity extends BaseActivity implements View.OnLongClickListener, View.OnClickListener, ShareTo3rdPartyApp.IOnShare3rdPartyAppItemClickListener
{
    private static final String TAG = "UserFollowActivity";
    /**
     * Tied to the list view in onCreate; updateSetting is called again when the video list
     * returns.
     */
    private ScrollController m_scroll_controller;
    private ExpandableListView  m_listview;
    private MyListAdapter m_adapter;
    /**
     * Replaced in onCreate by the user_id extra, then compared with the owner id to choose
     * self-mode for the title, the menu and the video list.
     */
    private String m_userid = "0";
    private String m_username = "";
    
    /**
     * Folder names in display order; the adapter holds this same list, so changes show after
     * notifyDataSetChanged.
     */
    private ArrayList<String> m_listHeader = new ArrayList<String>();
    /**
     * Maps each folder name in m_listHeader to its items; a header and its entry are always added
     * together.
     */
    private HashMap<String, ArrayList<ListItem>> m_listChild = new HashMap<String, ArrayList<ListItem>>();
    private CustomActionBar m_ActionBar;
    private View m_HeaderView;
    /**
     * Set when a Facebook session must be opened before sharing; onSessionStateChange shares and
     * then clears it.
     */
    private boolean requestShare = false;
    private boolean requestPublish = false;
    private OptionWindow menu;
    
    /**
     * Kept from onShare2Faceook until the share runs, which may be after a session opens.
     */
    private ListItem m_shareParentItem;
    private ListItem m_shareSelectedItem;
    /**
     * The item whose menu was opened last; like-count events update this item.
     */
    private ListItem  LongClickItem;
    // Counts the loads begun from the first page; the pages of an older load are dropped.
    private int m_nLoad = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_bookmark);
        // The controller works on the root of the window's decor view.
        m_scroll_controller = new ScrollController(this,getWindow().getDecorView().getRootView());
        m_listview = (ExpandableListView)findViewById(R.id.user_bookmark_list);
        m_scroll_controller.setControlledListView(m_listview);             

        m_ActionBar = new CustomActionBar(this, getActionBar(), R.layout.actionbar_default_back);
        m_ActionBar.show(m_ActionBarClickListener);

        // Both registrations are undone in onDestroy.
        EventManager.register(this);
        EventManager.register(m_ActionBar);
        
        // Created once and reused; share choices come back through this activity's listener
        // methods.
        menu = new OptionWindow(this);
        menu.setShare3rdPartyAppItemClickListener(this);
        
        m_userid = getIntent().getStringExtra("user_id");
        m_username = getIntent().getStringExtra("user_name");
        
        // For the owner's own list the shown name is replaced by the self label.
        if(isSelf())
            m_username = getString(R.string.user_self);
        
        Debug.d(TAG,"m_userid:"+m_userid);
        TextView tv = (TextView)findViewById(R.id.user_bookmark_title);
        if( tv !=null)
            tv.setText(m_username+getString(R.string.user_bookmark_title_postfix_text));
        
        m_adapter = new MyListAdapter(this,m_listHeader, m_listChild,R.layout.item_user_bookmark_header,R.layout.item_user_bookmark_child);
        
        // The returned view is removed as a list header once the last page has loaded.
        m_HeaderView = ActivityCommon.addListViewHeaderLoading(this, m_listview);
        m_listview.setAdapter(m_adapter);
        // A null nextPage makes this a first-page load, which bumps m_nLoad.
        showBookmark(m_userid,null);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // REQUEST_NEXT_PAGE is the code onClick uses to open VideoListActivity; the "with data"
        // result reloads from the first page, while the plain scroll result only refreshes scroll
        // settings.
        if(requestCode ==REQUEST_NEXT_PAGE )
        {
            if(resultCode == RESULT_UPDATE_SCROLL_WITH_DATA)
            {
                m_scroll_controller.updateSetting();
                showBookmark(m_userid,null);
            }
            else if(resultCode == RESULT_UPDATE_SCROLL)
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
    public void onBackPressed() 
    {
        // The caller gets RESULT_OK instead of the default cancelled result.
        setResult(RESULT_OK);
        finish();
    }    
    
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        EventManager.unregister(this);
        EventManager.unregister(m_ActionBar);
    }

    @Override
    protected int getPageID()
    {
        return Pages.PAGE_USER_BOOKMARK;
    }
    
    /**
     * Both refresh messages restart from the first page, which drops any chain still in progress.
     */
    public void onEventMainThread(MessageEvent event) 
    {
        Debug.d("EventBus", "Receive Msg: " + event.getMessage());
        switch(event.getMessage())
        {
        case MessageEvent.MSG_ID_REFRESH_MY_FOLLOW:
            showBookmark(m_userid, null);
            break;
        case MessageEvent.MSG_ID_CLOSE_POPUP_WINDOW:
        	if(menu!=null)
        		menu.close();
        	Debug.d(TAG, "MessageEvent.MSG_ID_CLOSE_POPUP_WINDOW");
        	break;
        case MessageEvent.MSG_ID_REFRESH_MY_BOOKMARK:
        	showBookmark(m_userid, null);
        	break;
        // "++" adds one like and marks the item liked, "--" removes one and unmarks it; any other
        // state changes nothing. For example, likeCount 4 with "++" becomes 5 with likeStatus 1.
        case MessageEvent.MSG_ID_UPDATE_LISTITEM_LIKE_COUNT:
        	String state = (String)event.getData().getCharSequence("state");
	    	if(state.equals("++")){
	    		LongClickItem.likeCount+=1;
	    		LongClickItem.likeStatus=1;
	    		m_adapter.notifyDataSetChanged();
	    	}
	    	
	    	if(state.equals("--")){
	    		LongClickItem.likeCount-=1;
	    		LongClickItem.likeStatus=0;
	    		m_adapter.notifyDataSetChanged();
	    	}
	    	break;
	    	
        case MessageEvent.ERROR_TOAST:
            // The toast shows the connect-error text with the numeric code appended.
            int error_code = event.getData().getInt("error_code");
            String error_string = getString(R.string.error_code_connect)+error_code;     
            ActivityCommon.showAutoDismissMessage(this,error_string);  
            break;            
        }
    }

    private boolean isSelf()
    {
        return SmartDeviceEx.getOwnerId().equals(m_userid);
    }
    
    /**
     * Loads one page of bookmarks and chains to the next. A null or empty nextPage marks the first
     * page: only then are the folder lists cleared. Every later page is appended, so a full load
     * needs one request per page, made one after another. A new first-page load ends the chain of
     * the one before.
     */
    private void showBookmark(final String userid,final String nextPage)
    {
        // Only a first-page call bumps the counter, so later pages of one load share the same
        // number.
        if(nextPage==null || nextPage.length() ==0 )
            m_nLoad++;
        // Captured so the UI-thread step can tell whether a newer load has started since this
        // request.
        final int load = m_nLoad;
        ShareMuchClient.get_bookmark_list2(userid , null , nextPage,new  IHttpPostListener() {
            public void onResponse(String response) {
                Debug.d(TAG,"get_bookmark_list2:"+response);
                // The response is parsed in the listener, and the list work is posted with
                // runOnUiThread, so the shared lists change only on the UI thread.
                final ListItemResponse res =  ResponseParser.parseListItemResponse(response);
                
                runOnUiThread(new Runnable() {
                    public void run() 
                    {
                        // For example, page 2 of load 1 arriving after a refresh set m_nLoad to 2
                        // is dropped, and since no further request is made, that chain ends.
                        if(load != m_nLoad)
                            return;
                        if(res.isSuccess())
                        {
                            // Lists are cleared only after a successful first page, so a failed
                            // first page leaves the old rows on screen.
                            if(nextPage==null || nextPage.length() ==0 )
                            {
                                m_listHeader.clear();
                                m_listChild.clear();
                                // The owner's own bookmarks are mirrored in ShareMuchData: cleared
                                // on the first page, then extended with every page.
                                if( SmartDeviceEx.getOwnerId().equals(userid) )
                                {
                                    ShareMuchData.clearMyBookmark();
                                }
                            }
                            
                            if( SmartDeviceEx.getOwnerId().equals(userid) )
                                ShareMuchData.updateMyBookmark(res.listItem);                            
                            
                            for(ListItem i:res.listItem)
                            {
                                Debug.d(TAG,"title:"+i.title);
                                Debug.d(TAG,"folder:"+i.folder);                                
                                String folder = i.folder;
                                // Items with no folder go under the undefined-folder label.
                                if( folder == null || folder.isEmpty())
                                {
                                    folder = getString(R.string.user_bookmark_undefined_folder);
                                }
                                
                                // Folders keep the order in which they first appear across pages;
                                // items in folders A, B, A give headers [A, B] with two items
                                // under A.
                                if(  m_listHeader.indexOf(folder) == -1 )
                                {
                                    m_listHeader.add(folder);
                                    m_listChild.put(folder,new ArrayList<ListItem>());
                                }
                                ArrayList<ListItem> group = m_listChild.get(folder);
                                group.add(i);
                            }
                            m_adapter.notifyDataSetChanged();
                            if(res.listItem != null && res.listItem.size()>0 )
                            {
                                // The background image comes only from the first page: the first
                                // item with a non-empty imgUrl, or an empty url if none has one.
                                if(nextPage==null || nextPage.isEmpty())
                                {
                                    String url="";
                                    for(ListItem i:res.listItem)
                                    {
                                        Debug.d(TAG,"image:"+i.imgUrl);
                                        if(i.imgUrl!=null && !i.imgUrl.isEmpty())
                                        {
                                            url = i.imgUrl;
                                            break;
                                        }
                                    }
                                    Debug.d(TAG,"url:"+url);
                                    
                                    NetworkImageView image = (NetworkImageView)findViewById(R.id.user_bookmark_bg);
                                    image.setImageUrl(url, UfiVolley.getImageLoader());
                                    image.setErrorImageResId(R.drawable.broken);
                                    image.setDefaultImageResId(R.drawable.now_loading);                                    
                                }
                            }    
                            
                            Debug.d(TAG,"nextPage:"+res.nextPage);

                        }
                        else
                        {
                            showToast(res);
                        }

                        // Paging follows res.nextPage even when the request failed, and the
                        // failure toast is still shown. The loading header is removed and every
                        // group expanded only once no next page remains.
                        if(res.nextPage!=null && !res.nextPage.isEmpty())
                        {
                            showBookmark(userid,res.nextPage);
                        }
                        else
                        {
                            // Notifying here too covers a failed last page, and refreshes the group
                            // count used by the expand loop below.
                            m_adapter.notifyDataSetChanged();
                            m_listview.removeHeaderView(m_HeaderView);   
                            // Every group is expanded once the last page is in.
                            for(int i = 0 ; i < m_adapter.getGroupCount() ; i++)
                                m_listview.expandGroup(i);                     
                        }
                    }
                });                
            }
        });      
    }
    
    /**
     * The adapter stores the activity's own list and map rather than copies, so it always reads
     * what showBookmark has built.
     */
    class MyListAdapter extends BaseExpandableListAdapter
    {
        private LayoutInflater m_layoutInflater;
        private ArrayList<String> m_header;
        private HashMap<String, ArrayList<ListItem>> m_child;
        private Context m_context;
        private int m_header_layout;
        private int m_child_layout;

        /**
         * Holders cache the row's child views in the view tag, so a recycled row skips
         * findViewById.
         */
        class GroupHolder 
        {
            TextView m_title;
            ImageView m_image;
        }
        
        class ChildHolder 
        {
            TextView m_follows;
            TextView m_likes;
            ImageView m_headImage;
            ImageView m_followsIcon;
            ImageView m_optionImage;
            TextView m_title;
        }        
                
        MyListAdapter(Context context,ArrayList<String> header,HashMap<String, ArrayList<ListItem>> child,int header_layout,int child_layout)
        {
            m_context = context;
            m_header = header;
            m_child = child;
            m_header_layout = header_layout;
            m_child_layout = child_layout;
            m_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getGroupCount() {
            return m_header.size();
        }

        /**
         * Returns 0 when a folder has no entry in the map.
         */
        @Override
        public int getChildrenCount(int groupPosition) 
        {
            int count = 0;
            String key = m_header.get(groupPosition);
            if( key != null )
            {
                ArrayList<ListItem> child = m_child.get(key);
                if( child != null )
                    count = child.size();
            }          
            return count;
        }

        @Override
        public Object getGroup(int groupPosition) 
        {
            Object data = null;
            data = m_header.get(groupPosition);
            if( data == null )
                data = null;
            
            return data;
        }

        /**
         * Returns null for a group or child position out of range instead of throwing.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) 
        {
            ListItem data = null;
            
            if( m_header == null || groupPosition >= m_header.size() )
                return data;
            
            String key = m_header.get(groupPosition);
            if( key != null && m_child!=null )
            {
                ArrayList<ListItem> child = m_child.get(key);
                if( child != null && childPosition < child.size() )
                    data = child.get(childPosition);
            }
            return data;
        }
        
        /**
         * Reverses getChildId: id 131075 is (2 << 16) | 3, which gives group 2 and child 3.
         */
        public Object getChild(long id)
        {
            int groupid = (int) (id >> 16);
          int childid = (int) (0x0000FFFF & id);          
          return getChild(groupid,childid);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        // Group position in the upper 16 bits, child position in the lower 16 bits
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return groupPosition << 16 | childPosition;
        }

        /**
         * Ids come from positions, so they change when groups are added or reordered.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }            
        
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
        {
            GroupHolder holder;
            
            if(convertView==null)
            {
                convertView = m_layoutInflater.inflate(m_header_layout, null); 

                holder = new GroupHolder();                    
                holder.m_image = (ImageView) convertView.findViewById(R.id.item_user_bookmark_toggle);         
                holder.m_title = (TextView)convertView.findViewById(R.id.item_user_bookmark_text);
                convertView.setTag(holder);                                               
            }
            else
            {
                holder = (GroupHolder) convertView.getTag();
            }
            
            // The toggle shows the expand icon while collapsed and the collapse icon while
            // expanded.
            String data = (String) getGroup(groupPosition);
            if( data != null )
            {
              holder.m_title.setText(data);
              if(!isExpanded){
                  holder.m_image.setImageResource(R.drawable.btn_expand);
              }
              else{
                  holder.m_image.setImageResource(R.drawable.btn_collapse);
              }
            }
            
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
        {
            final ListItem data = (ListItem) getChild(groupPosition,childPosition);
            ChildHolder holder;
    
            if(convertView==null)
            {
                convertView = m_layoutInflater.inflate(m_child_layout, null); 
    
                holder = new ChildHolder();
                holder.m_headImage = (ImageView) convertView.findViewById(R.id.item_user_bookmark_head_img);   
                holder.m_title = (TextView)convertView.findViewById(R.id.item_user_bookmark_text);
                holder.m_likes = (TextView)convertView.findViewById(R.id.item_user_bookmark_likes);
                holder.m_follows = (TextView)convertView.findViewById(R.id.item_user_bookmark_follows);
                holder.m_followsIcon = (ImageView)convertView.findViewById(R.id.first_viewpage_image);
                holder.m_optionImage = (ImageView)convertView.findViewById(R.id.item_my_bookmark_option);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ChildHolder) convertView.getTag();
            }
            // The packed id on the row and on the option image lets onClick, onLongClick and
            // showMenu find the item through getChild(long).
            convertView.setId((int)getChildId(groupPosition,childPosition));
            // Listeners are set on every bind because rows are recycled between positions.
            convertView.setOnLongClickListener(UserBookmarkActivity.this);
            convertView.setOnClickListener(UserBookmarkActivity.this);
            holder.m_optionImage.setId((int)getChildId(groupPosition,childPosition));
            
            if( data != null )
            {
                // The background is set in both cases, so a recycled row does not keep the red
                // mark of a hot item.
                if( data.hot==1 )
                    holder.m_headImage.setBackgroundColor(0xffff0000);
                else
                    holder.m_headImage.setBackgroundColor(0x00000000);
                         
                holder.m_title.setText(data.title);
                // The follows field shows the item's videoCount.
                holder.m_follows.setText(String.format("%d", data.videoCount));
                holder.m_likes.setText(String.format("%d", data.likeCount));
                holder.m_optionImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMenu(v); 
                    }
                });
                
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) 
        {
            return true;
        }            
        /**
         * Picks the popular icon when the API query order is "hotList" and the amount icon for any
         * other order.
         */
        private void changeCountIcon(ImageView iconView) 
        {
            if( iconView!=null )
            {                                        
                String order = SmartDeviceEx.getApiQueryOrder();
                if( "hotList".equals(order) )
                {
                    iconView.setImageResource(R.drawable.ico_popular_s);
                }
                else
                {
                    iconView.setImageResource(R.drawable.ico_amount_s);
                }
            }
        }
    }

    protected boolean isFacebookEnabled()
    {
        return true; 
    }
    
    /**
     * Runs the share only when a share is pending and the session is open, then clears the stored
     * items and flags, so a later session change does not share again.
     */
    protected void onSessionStateChange(Session session, SessionState state, Exception exception)
    {
        if (session != null && session.isOpened()) 
        {
            List<String> permissions = session.getPermissions();
            String requestPermission[] = new String[]{"publish_actions"};
            List<String> allPermissionsList = Arrays.asList(requestPermission);
            
            if(requestShare)
            {
                ShareTo3rdPartyApp.shareToFacebook(this, m_UiLifecycleHelper,m_shareParentItem,m_shareSelectedItem);  
                m_shareParentItem = null;
                m_shareSelectedItem = null;
                requestShare = false;
                requestPublish = false;
            }
        }
    }

	@Override
	public void onClick(View v) {
		Debug.d(TAG,"onLongClick group id:"+ (v.getId()>>16));
        Debug.d(TAG,"onLongClick child id:"+ (v.getId()&0xFFFF)); 
        // The view id holds the packed group and child positions set in getChildView.
        final ListItem item = (ListItem) m_adapter.getChild(v.getId());
        Intent videoIntent = new Intent(this,VideoListActivity.class);
        // The owner's list opens the video list in "mybookmark" mode; any other user's opens it in
        // "normal" mode.
        if( isSelf() )
        {
            videoIntent.putExtra("ListMode", "mybookmark");
        }
        else
        {
            videoIntent.putExtra("ListMode", "normal");
        }
        videoIntent.putExtra("ListItem", item);
        // The result comes back to onActivityResult, which may reload the bookmarks.
        startActivityForResult(videoIntent,REQUEST_NEXT_PAGE);
	}
	
	/**
	 * The owner gets the own-bookmark menu; for another user, the mode depends on whether the
	 * item's uid is followed and whether likeStatus is 1. For example, a followed owner with
	 * likeStatus 0 gives OtherBookmarkCanceFollowlLikeMode.
	 */
	private void showMenu(View v)
	{
		final ListItem item = (ListItem) m_adapter.getChild(v.getId());
        menu.setLongClickItem(item);
        LongClickItem = item;
        if( m_userid.equals(SmartDeviceEx.getOwnerId()) )
        {
            menu.show(OptionWindow.MyBookmarkMode);
        }
        else
        {
        	// Any likeStatus other than 1 counts as not liked in the branches below.
        	boolean status = ShareMuchData.getFollowStatus(item.uid);
            int likeStatus = item.likeStatus;
            Debug.d(TAG, "status="+status+"likeStatus="+likeStatus+"type="+item.type);
            
            if(status&&likeStatus==1)
                menu.show(OptionWindow.OtherBookmarkCancelFollowCancelLikeMode);
            else if(status&&(likeStatus!=1))
                menu.show(OptionWindow.OtherBookmarkCanceFollowlLikeMode);
            else if(!status&&likeStatus==1)
                menu.show(OptionWindow.OtherBookmarkFollowCancelLikeMode);
            else if(!status&&(likeStatus!=1))
                menu.show(OptionWindow.OtherBookmarkFollowLikeMode);
        }
	}

	@Override
	public boolean onLongClick(View v) {
		Debug.d(TAG,"onLongClick group id:"+ (v.getId()>>16));
        Debug.d(TAG,"onLongClick child id:"+ (v.getId()&0xFFFF)); 
        showMenu(v);
		return true;
	}
	
	  @Override
	    public void onShare2Faceook(ListItem parentItem,ListItem selectedItem) 
	    {
	        // The share is recorded before the items are stored and the share starts.
	        SmartDeviceEx.saveShareBehavior(this, selectedItem);
	        
	        m_shareParentItem = parentItem;
	        m_shareSelectedItem = selectedItem;
	        
	        checkFacebookPublishActionsPermission(this);
	    }
	  @Override
	    public void onShare2Line(ListItem parentItem,ListItem selectedItem) 
	    {
	        SmartDeviceEx.saveShareBehavior(this, selectedItem);  
	        
	        // The link is built for the "line" target and sent along with the item title.
	        String strShareLink = ShareTo3rdPartyApp.generateShareTo3rdPartyAppLink(parentItem,selectedItem,"line");
	        ShareTo3rdPartyApp.shareToLine(this,selectedItem.title,strShareLink);
	    }
	    
	    private void checkFacebookPublishActionsPermission(Activity activity) 
	    {
	        // The share dialog is used only when the device can present it and the active session
	        // is already open.
	        if (FacebookDialog.canPresentShareDialog(activity,FacebookDialog.ShareDialogFeature.SHARE_DIALOG) && Session.getActiveSession().isOpened()) 
	        {
	            List<String> permissions = Session.getActiveSession().getPermissions();
	            String requestPermission[] = new String[]{"publish_actions"};
	            List<String> allPermissionsList = Arrays.asList(requestPermission);
	       
	            ShareTo3rdPartyApp.shareToFacebook(this, m_UiLifecycleHelper,m_shareParentItem,m_shareSelectedItem);
	        }
	        else
	        {
	            // The pending flag is set before the session opens, so onSessionStateChange knows
	            // to share.
	            requestShare = true;
	            requestPublish = false;
	            Session.openActiveSession(activity, true, m_fb_callback);
	        }
	    }
	    /**
	     * Only the back button is handled; it behaves like the system back key.
	     */
	    private View.OnClickListener m_ActionBarClickListener = new View.OnClickListener() 
	    {
	        @Override
	        public void onClick(View v) 
	        {
	            switch(v.getId())
	            {
	            case R.id.btn_back:                
	                onBackPressed();
	                break;
	            }
	        }
	    };	
}
