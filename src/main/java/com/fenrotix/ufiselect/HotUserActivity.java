/*
 * Shows a grid of users: either the hot-user list or the results of a keyword search, chosen by
 * the "fromSearch" intent extra. Hot users come from ShareMuchData.m_HotUsers when it has entries.
 * Otherwise they are fetched from the server, stored through ShareMuchData.updateHotUser and then
 * shown. Search results are fetched each time and never cached. Both paths end on the UI thread by
 * giving a GridViewAdapter to hot_user_grid and attaching the same click listener, which opens
 * UserInfoActivity for the tapped user.
 */
package com.fenrotix.ufiselect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.facebook.Session;
import com.facebook.SessionState;
import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.Filter;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.response.ListItemResponse;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;
import com.fenrotix.ufiselect.facebook.FbUtil;
import com.fenrotix.ufiselect.volley.UfiVolley;

import java.util.ArrayList;

public class HotUserActivity extends BaseActivity {
	private static final String TAG = "HotUserActivity";
    private CustomActionBar m_ActionBar;
    /**
     * Set from the "keyword" extra in search mode; searchUser copies it into the request filter,
     * so it must be set before that call.
     */
    private String m_keyword = "";
    	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_hot_user);

    	// Search mode gets the logo action bar, a search-result title and a server search;
    	// otherwise it gets the back-button bar and the hot list. Both start requests here, so the
    	// grid fills in after onCreate returns.
    	boolean isfromsearch = getIntent().getBooleanExtra("fromSearch", false);
    	if (isfromsearch){
    		m_ActionBar = new CustomActionBar(this, getActionBar(),R.layout.actionbar_logo);
    		m_ActionBar.show(m_ActionBarClickListener);
    		TextView tv = (TextView)findViewById(R.id.hot_user_title);
    		tv.setText(R.string.search_result);
    		m_keyword = getIntent().getStringExtra("keyword");
    		searchUser();
    	}else{
    		m_ActionBar = new CustomActionBar(this, getActionBar(),R.layout.actionbar_default_back);
    		m_ActionBar.show(m_ActionBarClickListener);
    		showHotUsers();
    	}
		// The action bar and this activity both receive bus messages; onDestroy unregisters the
		// same two objects, so a change here needs a matching change there.
		EventManager.register(m_ActionBar);
        EventManager.register(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityCommon.ShowActionBarUserIcon(this);
	}	

	@Override
	protected void onResume() {
		super.onResume();
	}	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventManager.unregister(m_ActionBar);
        EventManager.unregister(this);
	}
		
	/**
	 * Only ERROR_TOAST does anything: it shows the connection error text with the "error_code"
	 * integer appended, e.g. code 500 after the localized prefix.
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
	
	@Override
	public void onBackPressed() {
		// Returning RESULT_OK instead of the default cancel result tells a caller that started
		// this page for a result that the user left normally.
		setResult(Activity.RESULT_OK);
		finish();
	}

	private View.OnClickListener m_ActionBarClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_back:
						HotUserActivity.this.onBackPressed();
					break;
				default:
					break;
			}
		}
	};
	
	@Override
	protected int getPageID() {
		return Pages.PAGE_HOT_USER;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean isFacebookEnabled() {
		return false;
	}

	@Override
	protected void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
	}
	
	private AdapterView.OnItemClickListener m_userOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			GridViewAdapter adapter = (GridViewAdapter)parent.getAdapter();
			ListItem item = adapter.getItem(position);
			// Items whose uid is null or empty are ignored; otherwise the id is passed as
			// "user_id", and the result comes back to onActivityResult, which only forwards it to
			// the base class.
			if (item.uid!=null && !item.uid.isEmpty()){
				Intent intent = new Intent(HotUserActivity.this,  UserInfoActivity.class);
				intent.putExtra("user_id", item.uid);
				HotUserActivity.this.startActivityForResult(intent,REQUEST_NEXT_PAGE);
			}
		}
	};
	
	private void showHotUsers2(){
		// A null or empty cache leaves the grid without an adapter, for example when the server
		// returned an empty hot list.
		if (ShareMuchData.m_HotUsers!=null && ShareMuchData.m_HotUsers.size()>0){
			GridViewAdapter usersAdapter = new GridViewAdapter(this,R.layout.item_hot_user, ShareMuchData.m_HotUsers);
			GridView gv = (GridView)findViewById(R.id.hot_user_grid);
			gv.setAdapter(usersAdapter);
			gv.setOnItemClickListener(m_userOnItemClickListener);
		}
	}

	private void showHotUsers(){
		if (ShareMuchData.m_HotUsers!=null && ShareMuchData.m_HotUsers.size()>0){
			showHotUsers2();
		}else{
			ShareMuchClient.get_hot_list(ListItem.ITEM_TYPE_OWNER, null, new IHttpPostListener() {		
				@Override
				public void onResponse(String response) {
					Debug.d(TAG, "get_hot_list:"+response);
					// The cache update and grid binding are posted with runOnUiThread because they
					// touch views, while a failure goes straight to showToast.
					final ListItemResponse res = ResponseParser.parseListItemResponse(response);
					if (res.isSuccess()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ShareMuchData.updateHotUser(res.listItem);
								showHotUsers2();
							}
						});
					}else{
						showToast(res);
					}
				}
			});
		}
	}
	private void searchUser(){
    	Filter filter = new Filter();
    	filter.keyword = m_keyword;
		// The sort order is read from the "search" preferences key "SMSort"; if it was never
		// saved, the default 1 maps to "titleAsc".
		String sort = getSMSort(getSharedPreferences("search", Context.MODE_PRIVATE).getInt("SMSort", 1));
		ShareMuchClient.search(ListItem.ITEM_TYPE_OWNER, filter.toString(), sort,null,new IHttpPostListener() {
			
			@Override
			public void onResponse(String response) {
				Debug.d(TAG, "response:"+response);
				final ListItemResponse res = ResponseParser.parseListItemResponse(response);
				if (res.isSuccess()){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							GridViewAdapter usersAdapter = new GridViewAdapter(HotUserActivity.this,R.layout.item_hot_user, res.listItem);
							GridView gv = (GridView)findViewById(R.id.hot_user_grid);
							gv.setAdapter(usersAdapter);
							gv.setOnItemClickListener(m_userOnItemClickListener);
						}
					});
				}else{
					showToast(res);
				}
			}
		});
    }
	
	/**
	 * 將排序値轉成搜尋排序參數
	 */
	private String getSMSort(int sort) {
		// Example: 5 gives "videoCountDesc"; 0, 1, 8 or any other value outside 2 to 7 falls
		// through to "titleAsc".
		if (sort == 2)
			return "titleDesc";
		else if (sort == 3)
			return "updateTimeDesc";
		else if (sort == 4)
			return "updateTimeAsc";
		else if (sort == 5)
			return "videoCountDesc";
		else if (sort == 6)
			return "videoCountAsc";
		else if (sort == 7)
			return "hotList";
		else
			return "titleAsc";
	}
	
	/**
	 * mData is the same list handed to ArrayAdapter, so getView indexes the collection the base
	 * class counts.
	 */
	private class GridViewAdapter extends ArrayAdapter<ListItem> {
		private Context mContext;
		private int mLayoutResourceId;
		private ArrayList<ListItem> mData;
	        
		public GridViewAdapter(Context context, int layoutResourceId, ArrayList<ListItem> data) {
			super(context, layoutResourceId, data);
			mLayoutResourceId = layoutResourceId;
			mContext = context;
			mData = data;
		}
	        
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			Holder holder = null;

			if(row == null) {
				// The cast requires that the adapter be built with an Activity, as both callers
				// here do; rows cache their two child views in a Holder tag so recycled rows skip
				// findViewById.
				LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
				row = inflater.inflate(mLayoutResourceId, null);
				holder = new Holder();
				holder.m_image = (NetworkImageView)row.findViewById(R.id.item_hot_user_image);
				holder.m_title = (TextView)row.findViewById(R.id.item_hot_user_title);
				row.setTag(holder);
			} else {
				holder = (Holder)row.getTag();
			}
				
			ListItem item = mData.get(position);
			
			// A null item leaves the row as it was inflated or recycled. The default image shows
			// while the thumbnail for item.fbId loads through the shared Volley loader, and the
			// error image shows if the load fails.
			if (item!=null){
				holder.m_image.setImageUrl(FbUtil.getUserThumbnail(item.fbId),UfiVolley.getImageLoader());
				holder.m_image.setDefaultImageResId(R.drawable.now_loading);
				holder.m_image.setErrorImageResId(R.drawable.broken);
				holder.m_title.setText(item.title);
			}
			
			return row;
		}
	        
		class Holder {
			NetworkImageView m_image;
			TextView m_title;
		}
	}
}
