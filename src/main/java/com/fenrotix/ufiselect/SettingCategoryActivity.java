/*
 * Lets the user choose which categories are shown and in what order, using two expandable list
 * views: followed categories (displayed) and the rest (non-displayed). onCreate registers with
 * EventManager and fetches the list through ShareMuchClient. The response is split into the two
 * ArrayLists on the UI thread, and showCategory binds them to new adapters. Each edit changes the
 * lists in place and calls pushServer to send the ordered uids of the displayed list; a successful
 * reply triggers a reload that rebuilds both lists and adapters.
 */
package com.fenrotix.ufiselect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.response.BaseResponse;
import com.fenrotix.ufiselect.api.response.ListItemResponse;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;
import com.fenrotix.widget.listview.ExpandableHeightListView;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class SettingCategoryActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG="SettingCategory";
	private CustomActionBar ABar;
	public CategoryListViewAdapter m_ShowAdapter;
	public CategoryListViewAdapter m_NonShowAdapter;
	private ExpandableHeightListView display,non_display;
	private View m_DisplayFooterView,m_NonDisplayFooterView;
	
	 /**
	  * The two lists below back the adapters and are edited in place, so notifyDataSetChanged is
	  * enough to refresh the views.
	  */
	 public ArrayList<ListItem> m_PushCategory=null;
	 public ArrayList<ListItem> m_vNeedDisplayCategory;
	 public ArrayList<ListItem> m_vNonNeedDisplayCategory;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_category);
        // Paired with unregister in onDestroy, so events are no longer delivered once the activity
        // is destroyed.
        EventManager.register(this);
		m_vNeedDisplayCategory =new ArrayList<ListItem>();
		m_vNonNeedDisplayCategory=new ArrayList<ListItem>();
		m_PushCategory = new ArrayList<ListItem>();
		ABar = new CustomActionBar(this, getActionBar(),R.layout.actionbar_setting_category);
		ABar.setTitle(getString(R.string.category_setting_title));
		getCategoryData();
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		EventManager.unregister(this);
	}
	/**
	 * Runs after every successful load, making new adapters over the same two lists each time;
	 * only the displayed adapter shows the display icon and has drag mode turned on.
	 */
	public void showCategory() {
		display = (ExpandableHeightListView)findViewById(R.id.category_display_listView);
		display.setExpanded(true);
		m_ShowAdapter = new CategoryListViewAdapter(this,
				R.layout.item_category_listview,m_vNeedDisplayCategory);
		m_ShowAdapter.setShowDisplayIcon(true);
		m_ShowAdapter.setDropDragMode(true);
		// Loading footers are added here and removed by getCategoryData right after this method
		// returns.
		m_DisplayFooterView=ActivityCommon.addListViewFooterLoading(this, display);
		display.setAdapter(m_ShowAdapter);
		// An empty displayed list gets 24 pixels of bottom padding.
		if(m_vNeedDisplayCategory.size()==0){
			display.setPadding(0, 0, 0, 24);			
		}else{
			display.setPadding(0, 0, 0, 0);			
		}
		
		non_display =(ExpandableHeightListView)findViewById(R.id.category_non_display_listView);
		non_display.setExpanded(true);
		m_NonShowAdapter=new CategoryListViewAdapter(this,
				R.layout.item_category_listview,m_vNonNeedDisplayCategory);
		m_NonShowAdapter.setShowDisplayIcon(false);
		m_NonDisplayFooterView=ActivityCommon.addListViewFooterLoading(this, non_display);
		non_display.setAdapter(m_NonShowAdapter);
		non_display.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
	            // Moves the tapped hidden item to the end of the displayed list with follow set to
	            // 1, then pushes the new order.
	            ListItem selectedItem = m_vNonNeedDisplayCategory.get(position);
	            selectedItem.follow=1;
	            m_vNeedDisplayCategory.add(selectedItem);
	            m_vNonNeedDisplayCategory.remove(position);
	            pushServer();
	            m_ShowAdapter.notifyDataSetChanged();
	            m_NonShowAdapter.notifyDataSetChanged();
			}
			
		});
		// The action bar is shown only here, so it appears after the first successful load.
		ABar.show(this);
	}
	/**
	 * On success, both lists are rebuilt on the UI thread: items whose uid is "0" are skipped and
	 * the rest are split by type and follow. A failed response goes to showToast instead.
	 */
	private void getCategoryData(){
		ShareMuchClient.get_category_type_list(new IHttpPostListener(){
			@Override
			public void onResponse(String response) {
				final ListItemResponse res = ResponseParser.parseListItemResponse(response);
				if(res.isSuccess()){
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							Debug.d(TAG, "get_category_type_list size: "+res.listItem.size());
							Debug.d(TAG, "get_category_type_list string: "+res.listItem.toString());
							m_vNeedDisplayCategory.clear();
							m_vNonNeedDisplayCategory.clear();
							for(ListItem item:res.listItem){
								if(item.uid.equalsIgnoreCase("0"))
									continue;
								// Followed items of type 7 go to the displayed list
								if(item.type==ListItem.ITEM_TYPE_CATEGORY&&item.follow==1){
									m_vNeedDisplayCategory.add(item);
								}else{
									m_vNonNeedDisplayCategory.add(item);
								}
							}
							showCategory();
							display.removeFooterView(m_DisplayFooterView);
							non_display.removeFooterView(m_NonDisplayFooterView);
						}
						
					});
				}else{
					showToast(res);
				}
			}
		});
	}
	/**
	 * Sends the displayed uids joined by commas in list order, so uids 3 and 8 give "3,8" and an
	 * empty list gives an empty string. A successful reply calls getCategoryData, which replaces
	 * the screen with the server's lists.
	 */
	public void pushServer(){
		ArrayList<String> m_FollowCategory=new ArrayList<String>();
		for(ListItem item:m_vNeedDisplayCategory){
			m_FollowCategory.add(item.uid);
		}
		String strCategories=StringUtils.join(m_FollowCategory, ",");
		Debug.d("EventBus", strCategories);
		ShareMuchClient.set_category_type_list(strCategories, new IHttpPostListener(){
			
			@Override
			public void onResponse(String response) {
				final BaseResponse res = ResponseParser.parseResult(response);
				Debug.d("EventBus", "Receive res: "+res.toString());
				if(res.isSuccess()){
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							getCategoryData();
						}
					});
				}else{
					showToast(res);
				}
			}
		});

	}
	/**
	 * MSG_ID_UPDATE_CATEGORY_CONFIG edits the displayed list: type 0 hides the item at index and
	 * type 1 moves an item to a new position. ERROR_TOAST shows the connect-error text followed by
	 * error_code.
	 */
	public void onEventMainThread(MessageEvent event){
    	Debug.d("EventBus", "Receive Msg: "+event.getMessage());
		switch(event.getMessage()){
		case MessageEvent.MSG_ID_UPDATE_CATEGORY_CONFIG:
			int type=event.getData().getInt("type");
			if(type==0){
				int index=event.getData().getInt("index");
	            ListItem clickItem = m_vNeedDisplayCategory.get(index);
	            clickItem.follow=0;
	            m_vNonNeedDisplayCategory.add(clickItem);
	            m_vNeedDisplayCategory.remove(index);
	            pushServer();
	            m_ShowAdapter.notifyDataSetChanged();
	            m_NonShowAdapter.notifyDataSetChanged();
			}else if(type==1){
				int from=event.getData().getInt("from");
				int to=event.getData().getInt("to");
				// Remove, then insert: with [A,B,C], from 0 and to 2 give [B,C] and then [B,C,A].
				// Only the displayed adapter is refreshed, since the hidden list is unchanged.
				ListItem selectedItem = m_vNeedDisplayCategory.get(from);
				m_vNeedDisplayCategory.remove(from);
				m_vNeedDisplayCategory.add(to, selectedItem);
				Debug.d("EventBus", "Receive Msg:  from "+from+",to :"+to);
	           	pushServer();
	            m_ShowAdapter.notifyDataSetChanged();
			}
			break;
		case MessageEvent.ERROR_TOAST:
			int error_code=event.getData().getInt("error_code");
			String error_string=getString(R.string.error_code_connect)+error_code;
			ActivityCommon.showAutoDismissMessage(this, error_string);
			break;
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
            Intent intent= new Intent();
            intent.putExtra("BacktoPage", Pages.PAGE_HOME);
            setResult(RESULT_BACK_TO_PAGE,intent);
            finish();
			break;
		case R.id.btn_display:
			// If nothing is hidden, all displayed items move to the hidden list; otherwise every
			// hidden item is appended to the displayed list. The follow values are not changed,
			// and the push is sent in both cases.
			if(m_vNonNeedDisplayCategory.size()==0){
				m_vNonNeedDisplayCategory.addAll(m_vNeedDisplayCategory);
				m_vNeedDisplayCategory.clear();
			}else if(m_vNeedDisplayCategory.size()>=0){
				m_vNeedDisplayCategory.addAll(m_vNonNeedDisplayCategory);
				m_vNonNeedDisplayCategory.clear();
			}
			pushServer();
			// The adapters stay null until the first load finishes, hence the checks.
			if(m_ShowAdapter!=null)
				m_ShowAdapter.notifyDataSetChanged();
			if(m_NonShowAdapter!=null)
				m_NonShowAdapter.notifyDataSetChanged();
			break;
		}
	}
	@Override
	protected void onSessionStateChange(Session session, SessionState state,
			Exception exception) {

	}
	@Override
	protected int getPageID(){
		return Pages.PAGE_SETTINGCATEGORY;
	}
	@Override
	protected boolean isFacebookEnabled() {
		return false;
	}
}
