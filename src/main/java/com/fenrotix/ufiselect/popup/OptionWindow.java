/*
 * Shows a popup anchored at the bottom of the screen that lists actions for one long-pressed list
 * item, then carries out the chosen action. A caller sets the item with setLongClickItem, may set
 * a share listener, and then calls show with one of the mode constants. show builds the label
 * array m_adapterData for that mode, and both the list adapter and onItemClick read that same
 * array, so a row position always maps back to its label. Each action either starts another
 * activity for a result, opens another popup (share, report or confirm delete), or sends a server
 * request. On success, that request's callback updates ShareMuchData and posts an EventManager
 * message so other screens refresh.
 */
package com.fenrotix.ufiselect.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.ActivityCommon;
import com.fenrotix.ufiselect.BaseActivity;
import com.fenrotix.ufiselect.AddBookmarkActivity;
import com.fenrotix.ufiselect.BookmarkSelectActivity;
import com.fenrotix.ufiselect.R;
import com.fenrotix.ufiselect.ShareMuchData;
import com.fenrotix.ufiselect.UserFriendsActivity;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.response.BaseResponse;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;

public class OptionWindow implements AdapterView.OnItemClickListener, View.OnClickListener {
    public final static String TAG = "OptionWindow";

    private LayoutInflater m_LayoutInflater;
    private Activity m_Activity;
    private ShareAppListAdapter m_ShareAppListAdapter;
    private PopupWindow m_PopupWindow;
    /**
     * Labels of the rows currently shown, rebuilt on every show call; getView and onItemClick both
     * index it by list position.
     */
    String[] m_adapterData;
    /**
     * The item every action works on; it must be set before a row is tapped, since the action
     * handlers read its type, uid, title and categoryId.
     */
    private ListItem LongClickItem;
    private View contentView;
    private ShareTo3rdPartyApp shareTo3rdPartyApp;
    private ShareTo3rdPartyApp.IOnShare3rdPartyAppItemClickListener m_IOnShare3rdPartyAppItemClickListener;
  
    /**
     * Confirmation popup created by deleteMsg, kept in a field so its own button listener and
     * close can dismiss it.
     */
    private SelectWindow m_select;
    /**
     * Mode values passed to show; several modes share one menu, for example MyFollowMode and
     * OtherCanceFollowLikeMode both produce the cancel-follow menu.
     */
    public  static final int MyBookmarkMode = 1;
    public  static final int MyFollowMode = 5;
    public  static final int OtherBookmarkMode = 2;
    public  static final int OtherBookmarkFollowLikeMode = 6;
    public  static final int OtherBookmarkFollowCancelLikeMode = 7;
    public  static final int OtherBookmarkCanceFollowlLikeMode = 8;
    public  static final int OtherBookmarkCancelFollowCancelLikeMode = 9;
    public  static final int MyFollowCancelLikeMode = 10;
    public  static final int OtherFollowLikeMode = 11;
    public  static final int OtherFollowCancelLikeMode = 12;
    public  static final int OtherCanceFollowLikeMode = 13;
    public  static final int OtherCanceFollowCancelLikeMode = 14;
    public  static final int NormalCancelFollowMode = 15;
    public  static final int NormalMode = 0;
    public  static final int OtherVideoMode = 4;
    public  static final int MyVideoMode = 3;
    public  static final int WatchLaterMode = 16;

    public OptionWindow(Activity activity) {
        m_Activity = activity;
        m_LayoutInflater = (LayoutInflater)m_Activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public void setShare3rdPartyAppItemClickListener(ShareTo3rdPartyApp.IOnShare3rdPartyAppItemClickListener listener){
        m_IOnShare3rdPartyAppItemClickListener = listener;
    }
    
    /**
     * The popup is inflated and shown before the switch fills m_adapterData; its rows appear once
     * setAdapter runs at the end. A fresh PopupWindow is made on each call and replaces the one
     * held in m_PopupWindow.
     */
    public boolean show(int mode){
        contentView = m_LayoutInflater.inflate(R.layout.dialog_option, null);
        // Taps on the popup background go to onClick, which dismisses the popup, just like the
        // cancel button.
        contentView.setOnClickListener(this);
        ListView listView = (ListView)contentView.findViewById(R.id.share_to_3rd_party_app_listview);
        listView.setOnItemClickListener(this);
        TextView title = (TextView)contentView.findViewById(R.id.option_title);
        
        // The title is set only when an item with a non-null title was set beforehand; otherwise
        // the layout's own title text stays.
        if(LongClickItem != null && LongClickItem.title!=null )
            title.setText(LongClickItem.title);
           
        Button cancel = (Button) contentView.findViewById(R.id.dialog_msg_btn_cancel);
        cancel.setOnClickListener(this);
        
        m_PopupWindow = new PopupWindow(
            contentView,
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        
        m_PopupWindow.setFocusable(true);
        m_PopupWindow.setOutsideTouchable(true);
        // Anchored to the activity's root decor view with zero offsets, so the popup sits along
        // the bottom edge whichever view was pressed.
        m_PopupWindow.showAtLocation(m_Activity.getWindow().getDecorView().getRootView(), Gravity.BOTTOM, 0, 0);
        
        // In the four follow modes below, the menu has four rows (share, bookmark, follow, report)
        // when SmartDeviceEx.getFbId() is non-empty. When it is empty, the menu has three rows and
        // the report row is left out.
        switch (mode) {
            case OtherBookmarkFollowLikeMode:
            case OtherBookmarkFollowCancelLikeMode:
            case OtherFollowLikeMode:
            case OtherFollowCancelLikeMode:
                 if (!SmartDeviceEx.getFbId().isEmpty() )
                 {
                     m_adapterData = new String[] {m_Activity.getString(R.string.option_share),
                             m_Activity.getString(R.string.option_bookmark),
                             m_Activity.getString(R.string.option_follow),
                             m_Activity.getString(R.string.option_report)};
                 }
                 else
                 {
                     m_adapterData = new String[] {m_Activity.getString(R.string.option_share),
                             m_Activity.getString(R.string.option_bookmark),
                             m_Activity.getString(R.string.option_follow)};
                 }
                m_ShareAppListAdapter = new ShareAppListAdapter(m_Activity, R.layout.item_option);
                break;
            // Same shape as the follow modes above, but the third row is cancel follow; with an
            // empty fb id the menu is share, bookmark, cancel follow.
            case OtherBookmarkCancelFollowCancelLikeMode:
            case OtherBookmarkCanceFollowlLikeMode:
            case MyFollowCancelLikeMode:
            case MyFollowMode:
            case OtherCanceFollowCancelLikeMode:
            case OtherCanceFollowLikeMode:       
                 if (!SmartDeviceEx.getFbId().isEmpty() )
                 {
                     m_adapterData = new String[] {m_Activity.getString(R.string.option_share),
                             m_Activity.getString(R.string.option_bookmark),
                             m_Activity.getString(R.string.option_cancel_follow),
                             m_Activity.getString(R.string.option_report)};
                 }
                 else
                 {
                     m_adapterData = new String[] {m_Activity.getString(R.string.option_share),
                             m_Activity.getString(R.string.option_bookmark),
                             m_Activity.getString(R.string.option_cancel_follow)};
                            }
                m_ShareAppListAdapter = new ShareAppListAdapter(m_Activity, R.layout.item_option);
                break;
            // The menu for the user's own bookmark always has four rows and does not depend on the
            // fb id.
            case MyBookmarkMode:
                m_adapterData = new String[] {m_Activity.getString(R.string.option_share),
                        m_Activity.getString(R.string.option_bookmark),       
                        m_Activity.getString(R.string.option_edit),
                        m_Activity.getString(R.string.option_delete)};
                m_ShareAppListAdapter = new ShareAppListAdapter(m_Activity, R.layout.item_option);
                break; 
                
            // With a non-empty fb id, recommend is inserted as the third row, giving share,
            // bookmark, recommend, watch later (four rows). Without it, there are three rows.
            case OtherVideoMode:
            	if(SmartDeviceEx.getFbId().isEmpty())
            		 m_adapterData = new String[] {m_Activity.getString(R.string.option_share),
                                 m_Activity.getString(R.string.option_bookmark),
                                                                                            
                                  m_Activity.getString(R.string.option_watch_later)};
            	else
            	{
            		 m_adapterData = new String[] {m_Activity.getString(R.string.option_share),
                             m_Activity.getString(R.string.option_bookmark),
                             m_Activity.getString(R.string.option_recommend),                      
                             m_Activity.getString(R.string.option_watch_later)};            		
            	}
                 m_ShareAppListAdapter = new ShareAppListAdapter(m_Activity, R.layout.item_option);
                 break;   
             // With a non-empty fb id there are five rows: share, bookmark, recommend, delete,
             // watch later. With an empty fb id there are four rows, without recommend.
             case MyVideoMode:
                 if(SmartDeviceEx.getFbId().isEmpty()) 
                 m_adapterData = new String[] {m_Activity.getString(R.string.option_share),
                                               m_Activity.getString(R.string.option_bookmark),              
                                               m_Activity.getString(R.string.option_delete),
                                               m_Activity.getString(R.string.option_watch_later)};                
                 else
                 {
                     m_adapterData = new String[] {m_Activity.getString(R.string.option_share),
                                                   m_Activity.getString(R.string.option_bookmark),
                                                   m_Activity.getString(R.string.option_recommend),
                                                   m_Activity.getString(R.string.option_delete),
                                                   m_Activity.getString(R.string.option_watch_later)}; 
                 }
                  m_ShareAppListAdapter = new ShareAppListAdapter(m_Activity, R.layout.item_option);
                  break;   
             // With a non-empty fb id the rows are share, bookmark, recommend, delete. With an
             // empty fb id they are share, bookmark, delete.
             case WatchLaterMode:
                 if(SmartDeviceEx.getFbId().isEmpty()) 
                     m_adapterData = new String[] {m_Activity.getString(R.string.option_share),
                             m_Activity.getString(R.string.option_bookmark),                                                                                                    
                             m_Activity.getString(R.string.option_delete)};
                    else
                    {
                        m_adapterData = new String[] {m_Activity.getString(R.string.option_share),
                                m_Activity.getString(R.string.option_bookmark),
                                m_Activity.getString(R.string.option_recommend),                                                                                       
                                m_Activity.getString(R.string.option_delete)};
                    }  
                     m_ShareAppListAdapter = new ShareAppListAdapter(m_Activity, R.layout.item_option);
                     break;
             // These last two modes ignore the fb id and always give three rows, differing only in
             // follow versus cancel follow.
             case NormalMode:
                 m_adapterData = new String[] {m_Activity.getString(R.string.option_share),
                                               m_Activity.getString(R.string.option_bookmark),              
                                               m_Activity.getString(R.string.option_follow)};
                 
                  m_ShareAppListAdapter = new ShareAppListAdapter(m_Activity, R.layout.item_option);
                  break;     
             case NormalCancelFollowMode:
                  
                  m_adapterData = new String[] {m_Activity.getString(R.string.option_share),
                                                m_Activity.getString(R.string.option_bookmark),              
                                                m_Activity.getString(R.string.option_cancel_follow)};
                  
                   m_ShareAppListAdapter = new ShareAppListAdapter(m_Activity, R.layout.item_option);
                   break;             
        }// of switch(mode)
        

        listView.setAdapter(m_ShareAppListAdapter);     
       
        // Returns true on every path.
        return true;
    }
    
    
    /**
     * Dispatches by comparing the tapped label with string resources rather than by position,
     * because a label's position changes between modes. For example, watch later is position 2 in
     * OtherVideoMode with an empty fb id, but position 4 in MyVideoMode with a non-empty one.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
       
        final String str = m_adapterData[position];
        
        if(str.equals(m_Activity.getString(R.string.option_bookmark)))
        {
            addBookmark(LongClickItem);
        }
        else if(str.equals(m_Activity.getString(R.string.option_share)))
        {
            showShareTo3rdPartyAppPopupDlg();
        }
        else if(str.equals(m_Activity.getString(R.string.option_delete)))
        {
            // YouTube videos are deleted by posting MSG_ID_DRAGDROP_DELETE_VIDEO for a subscriber
            // to handle; any other item goes through the confirmation popup in deleteMsg.
            if(LongClickItem.type == ListItem.ITEM_TYPE_VIDEO_YOUTUBE)
                EventManager.postMsgEvent(MessageEvent.MSG_ID_DRAGDROP_DELETE_VIDEO);	                	               
            else                    	
                deleteMsg(LongClickItem.title);               
        }
        else if(str.equals(m_Activity.getString(R.string.option_edit)))
        {
             editBookamrk(LongClickItem);
        }
        else if(str.equals(m_Activity.getString(R.string.option_watch_later)))
        {              
                // Watch later and follow both send the same add_follow request; the second
                // argument only picks the success message, with 0 for watch later and 1 for
                // follow.
                addFollow(LongClickItem,0);              
        }
        else if(str.equals(m_Activity.getString(R.string.option_follow)))
        {
            addFollow(LongClickItem,1);
        }
        else if(str.equals(m_Activity.getString(R.string.option_cancel_follow)))
        {
            deleteFollow(LongClickItem);
        }
        else if(str.equals(m_Activity.getString(R.string.option_report)))
        {
            // The report popup is anchored on the action bar's custom view, and the item's uid is
            // passed as the bookmark id to report.
            startReport(m_Activity.getActionBar().getCustomView(), LongClickItem.uid);
        }
        else if(str.equals(m_Activity.getString(R.string.option_like)))
        {
            add_like(LongClickItem);
        }
        else if(str.equals(m_Activity.getString(R.string.option_cancel_like)))
            cancel_like(LongClickItem);
        else if(str.equals(m_Activity.getString(R.string.option_recommend)))
              startRecommend(LongClickItem);
        
        // The options popup closes after every tap, including when the chosen action opens another
        // popup or activity.
        if(m_PopupWindow != null)
            m_PopupWindow.dismiss();
    }
    
   
   
    public void setLongClickItem(ListItem clickItem)
    {
        LongClickItem = clickItem;
    }
 
    
    /**
     * Built with no items, so ArrayAdapter's own list stays empty. getCount and getView read
     * m_adapterData instead, so a three-label array gives three rows.
     */
    public class ShareAppListAdapter extends ArrayAdapter<String> {
        public ShareAppListAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            return m_adapterData.length;
        }

        private class ViewHolder {
            TextView name;
        };
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            
            // The inflater is looked up from the adapter's context on each call; it is used only
            // when no recycled row is available.
            LayoutInflater m_Inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            // A new row view gets a ViewHolder stored as its tag, and a recycled row reuses the
            // stored holder, avoiding another findViewById.
            if (convertView == null) {
                convertView = m_Inflater.inflate(R.layout.item_option, parent, false);

                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.report_type_text);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            
            String name = m_adapterData[position];
            holder.name.setText(name);
            
            return convertView;
        }
    }

    /**
     * Handles both the cancel button and taps on the popup background; it assumes show has already
     * created m_PopupWindow.
     */
    @Override
    public void onClick(View v) {
        m_PopupWindow.dismiss();
    }
    
    /**
     * Sends the item's type, uid and category id to add_follow. On success, the item is added to
     * ShareMuchData's follow data and MSG_ID_REFRESH_MY_FOLLOW is posted, then a message chosen by
     * type is shown; on failure the server's message is shown. The method returns before the
     * response arrives.
     */
    public void addFollow(final ListItem item,final int type){    	
    	
        ShareMuchClient.add_follow(  item.type, item.uid,item.categoryId ,new IHttpPostListener() {
            @Override
            public void onResponse(String response) {
                BaseResponse res = ResponseParser.parseResult(response);
                Debug.d(TAG, "addFollow res=" + res.toString());
                if (res.isSuccess()) {
                    ShareMuchData.updateMyFollow(item);
                    EventManager.postMsgEvent(MessageEvent.MSG_ID_REFRESH_MY_FOLLOW);
                    if( type == 0 )
                        ActivityCommon.showAutoDismissMessage(m_Activity, m_Activity.getString(R.string.add_watch_later_success));
                    else
                        ActivityCommon.showAutoDismissMessage(m_Activity, m_Activity.getString(R.string.add_to_my_follow_complete));
                } else {
                    ActivityCommon.showAutoDismissMessage(m_Activity, res.message);
                }
            }
        });
    }
    
    
    
    /**
     * Mirror of addFollow: on success the item is removed from ShareMuchData's follow list and the
     * follow refresh event is posted, with no success message; on failure the server's message is
     * shown.
     */
    public void deleteFollow(final ListItem item){
        ShareMuchClient.delete_follow(item.type, item.uid, new IHttpPostListener() {
            @Override
            public void onResponse(String response) {
                BaseResponse res = ResponseParser.parseResult(response);
                Debug.d(TAG, "ListItem=" + item.toString());
                Debug.d(TAG, "deleteFollow res=" + res.toString());
                if (res.isSuccess()) {
                    ShareMuchData.removeMyFollowItem(item);
                    EventManager.postMsgEvent(MessageEvent.MSG_ID_REFRESH_MY_FOLLOW);
                 
                } else {
                    ActivityCommon.showAutoDismissMessage(m_Activity, res.message);
                }
            }
        });
    }
    
    /**
     * Hands the item's type and uid to BookmarkSelectActivity; its result comes back to the host
     * activity's onActivityResult under REQUEST_NEXT_PAGE.
     */
    public void addBookmark(ListItem item){
        Intent it = new Intent(m_Activity, BookmarkSelectActivity.class);
        it.putExtra("type", item.type);
       
            it.putExtra("uids", item.uid);
       
        
        m_Activity.startActivityForResult(it, BaseActivity.REQUEST_NEXT_PAGE);
    }
    
    /**
     * Returns true without sending anything when the id is null or empty. Otherwise it returns
     * false once the request is queued, so the return value says nothing about whether the server
     * deleted the bookmark.
     */
    public boolean delBookamrk(String bookmark_id) {
        boolean invalid = (bookmark_id == null || bookmark_id.length() == 0);
        if (invalid) {
            return true;
        }        
               
        ShareMuchClient.delete_bookmark(bookmark_id, new IHttpPostListener() {
            @Override
            public void onResponse(String response) {
                BaseResponse res = ResponseParser.parseResult(response);                
                if (res.isSuccess()) {               
                	// After a successful delete, the bookmark refresh event is posted and
                	// ShareMuchData.getMyBookmark is called to reload the user's bookmarks.
                	EventManager.postMsgEvent(MessageEvent.MSG_ID_REFRESH_MY_BOOKMARK);
                    ShareMuchData.getMyBookmark();
                } else {
                    ActivityCommon.showAutoDismissMessage(m_Activity, res.message);
                   
                }
            }
        });
        
        return false;     
    }
    
    /**
     * Passes the whole ListItem as an extra under "ListItem", which requires ListItem to be
     * Parcelable or Serializable; the edit screen returns under REQUEST_NEXT_PAGE.
     */
    public void editBookamrk(ListItem item) {
        Intent it = new Intent(m_Activity, AddBookmarkActivity.class);
        it.putExtra("ListItem", item);
        m_Activity.startActivityForResult(it, BaseActivity.REQUEST_NEXT_PAGE);
    }
    
    /**
     * Opens the friends screen with fromRecommend set to true and the item attached, so that
     * screen can act on this item.
     */
    public void startRecommend(ListItem item) {//call recommend friend
        Intent it = new Intent(m_Activity, UserFriendsActivity.class);
        it.putExtra("fromRecommend", true);
        it.putExtra("item",item);
        m_Activity.startActivityForResult(it, BaseActivity.REQUEST_NEXT_PAGE);
    }
    
    /**
     * ReportWindow.show first fetches the reason list from the server, so the report popup appears
     * only after that response arrives.
     */
    public void startReport(View view, String bookmark_id) {
        ReportWindow dlg = new ReportWindow(m_Activity, bookmark_id);
        dlg.show(view);
    }

    /**
     * Returns true without a request when the item's type is negative or its uid is null or empty,
     * and false once the request is queued. On success it posts MSG_ID_UPDATE_LISTITEM_LIKE_COUNT
     * with state "++" and the item's uid, so a listener can raise the like count of the matching
     * item.
     */
    public boolean add_like(final ListItem item) {
        boolean invalid = (item.type < 0 || item.uid == null || item.uid.length() == 0);
        if (invalid) {
            return true;
        }
        
        ShareMuchClient.add_like(item.type, item.uid, new IHttpPostListener() {
            @Override
            public void onResponse(String response) {
                BaseResponse res = ResponseParser.parseResult(response);
                
                if (res.isSuccess()) {
                    Debug.d(TAG, "add like success");
                    
                    MessageEvent messageEvent = new MessageEvent(MessageEvent.MSG_ID_UPDATE_LISTITEM_LIKE_COUNT);
                    Bundle bundle = new Bundle();
                    bundle.putCharSequence("state", "++");
                    bundle.putCharSequence("uid", item.uid);
                    messageEvent.setData(bundle);
                    EventManager.postMsgEvent(messageEvent);
                } else {
                    ActivityCommon.showAutoDismissMessage(m_Activity, res.message);
                }
            }
        });
        
        return false;
    }

    /**
     * Same checks and return values as add_like, but it calls clear_like_status and posts state
     * "--" so listeners lower the like count instead.
     */
    public boolean cancel_like(final ListItem item) {
        boolean invalid = (item.type < 0 || item.uid == null || item.uid.length() == 0);
        if (invalid) {
            return true;
        }
        
        ShareMuchClient.clear_like_status(item.type, item.uid, new IHttpPostListener() {
            @Override
            public void onResponse(String response) {
                BaseResponse res = ResponseParser.parseResult(response);
                
                if (res.isSuccess()) {
                	Debug.d(TAG, "add like success");
                    
                    MessageEvent messageEvent = new MessageEvent(MessageEvent.MSG_ID_UPDATE_LISTITEM_LIKE_COUNT);
                    Bundle bundle = new Bundle();
                    bundle.putCharSequence("state", "--");
                    bundle.putCharSequence("uid", item.uid);
                    messageEvent.setData(bundle);
                    EventManager.postMsgEvent(messageEvent);

                } else {
                    ActivityCommon.showAutoDismissMessage(m_Activity, res.message);
                }
            }
        });
        
        return false;
    }
    
    /**
     * Shows a confirmation popup whose text is the confirm-delete string followed by the given
     * title.
     */
    public void deleteMsg(String bookmark) {
    	
    	View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Either button closes the confirmation; only the right button
				// (dialog_select_right) deletes, using LongClickItem.uid as read at the moment of
				// that tap.
				m_select.dismiss();					
				if(R.id.dialog_select_right == v.getId())
				{
					delBookamrk(LongClickItem.uid);
		              
				}
			}};
			
		 

       
        m_select = new SelectWindow(m_Activity, listener);
        m_select.show(m_Activity.getString(R.string.user_info_confirm_delete_msg) + bookmark, R.drawable.btn_cancel_mb, R.drawable.btn_confirm_mb);
      
    }
    
    /**
     * A new share popup is created on every call and kept in a field so close can shut it.
     */
    private void showShareTo3rdPartyAppPopupDlg()
    {
        shareTo3rdPartyApp = new ShareTo3rdPartyApp(m_Activity, null, LongClickItem, m_IOnShare3rdPartyAppItemClickListener);
        shareTo3rdPartyApp.show();
    }
    
    /**
     * Each popup field is null-checked because each one is created only when its action is first
     * used.
     */
    public void close()
    {
        if(shareTo3rdPartyApp != null)
            shareTo3rdPartyApp.close();
        if(m_select != null)
            m_select.dismiss();
        if(m_PopupWindow != null)
            m_PopupWindow.dismiss();
    }
    
    /**
     * Maps drop-target view ids to the same actions as the menu rows. It does nothing when no item
     * is set, and it calls close afterwards in every case, closing any open popups.
     */
    private void ClickOrDropView(View v){
    	if(LongClickItem != null)
    	{
    		switch (v.getId()) {
    		    case R.id.drop_share:   
    		    	showShareTo3rdPartyAppPopupDlg();
				   break;
				case R.id.drop_keep:        
					addBookmark(LongClickItem);
				   break;
				case R.id.drop_del:
				   if(LongClickItem.type == ListItem.ITEM_TYPE_VIDEO_YOUTUBE)
					  EventManager.postMsgEvent(MessageEvent.MSG_ID_DRAGDROP_DELETE_VIDEO);	                	               
	               else                    	
				     deleteMsg(LongClickItem.title);
				   break;	        
				case R.id.drop_edit:      		
					editBookamrk(LongClickItem);
				   break;		              
				case R.id.drop_follow:                
					addFollow(LongClickItem,1);			              
				   break;
				case R.id.drop_watch_later:			             
						addFollow(LongClickItem,0);	
				   	   break;
				case R.id.drop_cancel_follow:
					deleteFollow(LongClickItem);
					break;
				case R.id.drop_recommend:      		
					startRecommend(LongClickItem);
				   break;		              
				case R.id.drop_like: 
			        add_like(LongClickItem);   			              
				   break;	  
				case R.id.drop_likecancel:        	
					cancel_like(LongClickItem);
				   break;
				case R.id.drop_report:
					startReport(m_Activity.getActionBar().getCustomView(), LongClickItem.uid);		              
				   break; 
				default:
				   break;
    		} 		
    	}
    	close();
    }
}
