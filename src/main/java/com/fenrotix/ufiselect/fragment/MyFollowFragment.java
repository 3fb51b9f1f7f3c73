/*
 * Shows the user's followed items in a list that is filled page by page from the server. The pages
 * go into the shared list ShareMuchData.m_MyFollow, which the inner adapter displays. onStart
 * begins a load, and each response is applied on the UI thread. The last page removes the loading
 * footer and notifies the host activity through OnHeadlineSelectedListener. A tap opens a video
 * list, and a long press or the option icon opens a popup menu. Event bus messages refresh the
 * list, update scrolling, close the popup or change the like count of the item last opened in the
 * menu.
 */
package com.fenrotix.ufiselect.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.ActivityCommon;
import com.fenrotix.ufiselect.BaseActivity;
import com.fenrotix.ufiselect.R;
import com.fenrotix.ufiselect.ScrollController;
import com.fenrotix.ufiselect.ShareMuchData;
import com.fenrotix.ufiselect.UserInfoActivity;
import com.fenrotix.ufiselect.VideoListActivity;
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

import java.util.List;

public class MyFollowFragment extends Fragment implements AdapterView.OnItemLongClickListener{
	private final static String TAG = "MyFollowFragment";
	/**
	 * Set by initialize and passed to the menu in onCreate, so initialize has to run before
	 * onCreate for the menu to receive it.
	 */
	private ShareTo3rdPartyApp.IOnShare3rdPartyAppItemClickListener m_IOnShare3rdPartyAppItemClickListener;
	private ListView m_listview;
	private View m_FooterView;
	private UserFollowBaseAdapter m_followsadapter;
	/**
	 * The one popup menu, shared by the long press and the option icon of each row.
	 */
	private OptionWindow menu;
	private Activity m_activity;
	/**
	 * Item last shown in the menu; the like-count events change this item, not whichever row is
	 * visible.
	 */
	private ListItem LongClickItem;
	/**
	 * Created in onViewCreated, after the list exists, and used by the scroll events.
	 */
	private ScrollController m_scroll_controller;
	// Counts the loads begun from the first page; the pages of an older load are dropped.
	private int m_nLoad = 0;



    // Container Activity must implement this interface
    public interface OnHeadlineSelectedListener {
        public void onArticleSelected(int scene_id);
    }

    /**
     * The host activity, cast in onAttach and told through onArticleSelected once the last page
     * has loaded.
     */
    private OnHeadlineSelectedListener m_Callback;

    public void initialize(ShareTo3rdPartyApp.IOnShare3rdPartyAppItemClickListener callback){
        m_IOnShare3rdPartyAppItemClickListener = callback;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host activity does not implement
        // OnHeadlineSelectedListener.
        m_Callback = (OnHeadlineSelectedListener) activity;
    }

    /**
     * Starts VideoListActivity with the tapped item through the activity, so the result comes back
     * to the activity and not to this fragment.
     */
    private AdapterView.OnItemClickListener m_OnItemClickListener =  new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ListItem item = (ListItem)m_followsadapter.getItem(position);
			Intent intent = new Intent(m_activity,VideoListActivity.class); 
			intent.putExtra("ListMode", "normal");
			intent.putExtra("ListItem",item);
			m_activity.startActivityForResult(intent, BaseActivity.REQUEST_NEXT_PAGE); 

		}
	};

	/**
	 * The footer is added before setAdapter, an order that older Android versions require for
	 * footers.
	 */
	protected void initContentListView(View rootView) {
		m_listview = (ListView)rootView.findViewById(R.id.fragment_myfollow_list);
		m_listview.setOnItemClickListener( m_OnItemClickListener );
		m_listview.setOnItemLongClickListener(this);
		m_FooterView = ActivityCommon.addListViewFooterLoading(getActivity(), m_listview);

		// The adapter wraps the shared list itself, not a copy, so clearing it here and filling it
		// later shows in the rows once notifyDataSetChanged runs.
		ShareMuchData.clearMyFollow();

		m_followsadapter = new UserFollowBaseAdapter(m_activity,R.layout.item_user_follow,ShareMuchData.m_MyFollow);
		m_listview.setAdapter(m_followsadapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = getActivity();

		if (m_activity == null) {
			Intent i = new Intent();
			i.setClassName(m_activity.getPackageName(), "com.fenrotix.ufiselect.CategoryActivity");
			startActivity(i);

		}

		menu = new OptionWindow(m_activity);
		menu.setShare3rdPartyAppItemClickListener(m_IOnShare3rdPartyAppItemClickListener);
		// Registers with EventManager so onEventMainThread gets messages; onDestroy unregisters.
		EventManager.register(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each start reloads from the first page, and that also ends any load still in progress.
		getMyFollow(null);
	}

	@Override
	public @Nullable
	View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_myfollow, container, false);
	}

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
		
		// The list has to be set up first, because the scroll controller is handed m_listview
		// right after.
		initContentListView(view);

		m_scroll_controller = new ScrollController( m_activity, view );
		m_scroll_controller.setControlledListView(m_listview);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventManager.unregister(this);
		EventManager.clearSkipMethodVerifications();
	}

	/**
	 * Handles event bus messages by id; each case works on views or on data this fragment already
	 * holds.
	 */
	public void onEventMainThread(MessageEvent event) {
    	Debug.d("EventBus","Receive Msg: " + event.getMessage());
		switch( event.getMessage() )
		{
		case MessageEvent.MSG_ID_REFRESH_MY_FOLLOW:
			// The shared list was changed elsewhere, so only the rows are redrawn.
			m_followsadapter.notifyDataSetChanged();
			break;
		case MessageEvent.MSG_ID_UPDATE_SCROLL_WITH_DATA:
			m_scroll_controller.updateSetting();
			ShareMuchData.getMyFollow(null);
			break;
		case MessageEvent.MSG_ID_UPDATE_SCROLL:
			m_scroll_controller.updateSetting();
			break;
		case MessageEvent.MSG_ID_CLOSE_POPUP_WINDOW:
			if (menu != null) menu.close();
			Debug.d(TAG,"MessageEvent.MSG_ID_CLOSE_POPUP_WINDOW");
			break;
		// "++" marks the menu item as liked and "--" as not liked; for example, likeCount 4 with
		// "++" becomes 5 with likeStatus 1.
		case MessageEvent.MSG_ID_UPDATE_LISTITEM_LIKE_COUNT:
			String state = (String) event.getData().getCharSequence("state");
			if(state.equals("++"))
			{
				LongClickItem.likeCount++;
				LongClickItem.likeStatus = 1;
				m_followsadapter.notifyDataSetChanged();
			}
			if(state.equals("--"))
			{
				LongClickItem.likeCount--;
				LongClickItem.likeStatus = 0;
				m_followsadapter.notifyDataSetChanged();
			}
			
			break;
		}
	}

	/**
	 * Loads every page by calling itself with each nextPage until the server returns an empty one.
	 * A null or empty nextPage means the first page, which clears the list first. Each page
	 * refreshes the adapter; only the last removes the loading footer and calls showFollow. A
	 * failed page only removes the footer and keeps what was loaded. A new first-page load ends the
	 * chain of the one before.
	 */
	public void getMyFollow(final String nextPage)
	{
		// Only a first-page request starts a new load; later pages keep the same number.
		if(nextPage == null || nextPage.length() == 0)
			m_nLoad++;
		// Example: the first start sets m_nLoad to 1, and a second start before load 1 ends sets
		// it to 2; any page of load 1 that comes back then sees 1 != 2 and is dropped.
		final int load = m_nLoad;
		ShareMuchClient.get_follow2(null,nextPage, new IHttpPostListener() {
            public void onResponse(final String response) {
            	
            	Debug.d(TAG,"get_follow2:" + response);
            	
            	// Parsed on the thread the listener is called on; the shared list and the views
            	// are changed only inside the Runnable on the UI thread.
            	final ListItemResponse res =  ResponseParser.parseListItemResponse(response);
            	
            	m_activity.runOnUiThread( new Runnable() {
	                public void run() {
	                	if( load != m_nLoad )
	                		return;
	                	if( res.isSuccess() ){
	                	    // 不是翻頁表示第一次get
	                    	if(nextPage == null || nextPage.length() == 0)
	                    		ShareMuchData.clearMyFollow();
			        		// Pages are added in the order they arrive, because each next page is
			        		// requested only after the one before has been added.
			        		ShareMuchData.updateMyFollow(res.listItem);
			        		m_followsadapter.notifyDataSetChanged();
			        		Debug.d(TAG,"get_follow2:" + res.listItem.toString());
			        		// Requests the next page with the same load number; the chain ends
			        		// when nextPage is null or empty.
			        		if(res.nextPage != null && res.nextPage.length()>0)
			        			getMyFollow(res.nextPage);
			        		else {
                                m_listview.removeFooterView(m_FooterView);
                                showFollow();
                            }

                        }else{
                            // On failure the chain stops here, and showFollow is not called.
                            m_listview.removeFooterView(m_FooterView);
                        }

	                }
            	});
            	
            }
        });
	}
	/**
	 * Sets the category cover to the followed items' image and the follow drawable, then tells the
	 * host activity with scene id 1.
	 */
	private void showFollow(){
		

		String selected_image = ShareMuchData.getMyFollowImage();
		ShareMuchData.m_CategoryFragmentURL = selected_image;
		ShareMuchData.m_CategoryFragmentCover = R.drawable.img_category_follow;

        m_Callback.onArticleSelected(1);
	}
	/**
	 * Position indexes ShareMuchData.m_MyFollow, the same list the adapter shows, so it matches
	 * the row. Items of type 1 pick menu mode 10 when liked and 5 when not. Every other type gets
	 * 15. followStatus is only logged.
	 */
	private void showMenu(int position)
	{
    	// Throws if position is outside the shared list.
    	ListItem item = ShareMuchData.m_MyFollow.get(position);

        menu.setLongClickItem( item );
        LongClickItem = item;
        int likeStatus = item.likeStatus;
        boolean followStatus = ShareMuchData.getFollowStatus(item.uid);
        Debug.d(TAG,"status=" + followStatus + "likeStatus=" + likeStatus + "type=" + item.type);
		if(item.likeStatus == 1 && item.type == ListItem.ITEM_TYPE_BOOKMARK)
			menu.show(OptionWindow.MyFollowCancelLikeMode);
		else if(item.likeStatus == 0 && item.type == ListItem.ITEM_TYPE_BOOKMARK)
			menu.show(OptionWindow.MyFollowMode);
		else
			menu.show(OptionWindow.NormalCancelFollowMode);
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		// Called with the list row, while the option icon calls showMenu with the position it
		// stored in its id.
		showMenu(position);
		// Consumed, so the item click does not also fire.
		return true;
	}
	
	/**
	 * Reuses row views through a Holder kept in each view's tag, so findViewById runs only when a
	 * row is inflated.
	 */
	class UserFollowBaseAdapter extends ArrayAdapter<ListItem> {
        private LayoutInflater m_layoutInflater;
        private int mLayoutResourceId;
        public UserFollowBaseAdapter(Context context, int layoutResourceId, List<ListItem> data) {
			super(context, layoutResourceId, data);
			m_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mLayoutResourceId = layoutResourceId;
		}
		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
	        if (convertView == null) {
	        	// Inflated with a null root, which the SuppressLint annotation allows.
	        	convertView = m_layoutInflater.inflate(mLayoutResourceId, null);
	        	 
	        	holder = new Holder();
	        	holder.m_headImage = (ImageView)convertView.findViewById(R.id.item_user_follow_head_img);
                holder.m_optionImage = (ImageView)convertView.findViewById(R.id.item_user_follow_option);
	        	holder.m_title = (TextView)convertView.findViewById(R.id.item_user_follow_text);
	        	holder.m_likes = (TextView)convertView.findViewById(R.id.item_user_follow_likes);
	        	holder.m_follows = (TextView) convertView.findViewById(R.id.item_user_follow_follows);
	        	holder.m_followsIcon = (ImageView)convertView.findViewById(R.id.first_viewpage_image);
                holder.m_user_follow_like = convertView.findViewById(R.id.user_follow_like);
	        	holder.m_TypeImage = (NetworkImageView) convertView.findViewById(R.id.item_user_type_head_img);
	        	convertView.setTag(holder);
	        } else {
	        	holder = (Holder)convertView.getTag();
	        }
	        
	        // getItem reads the shared list, so a null item leaves the recycled view as it was.
	        final ListItem data = getItem(position);
	        
            if ( data != null ) {
            	// Hot items get a black background behind the head image; the others get 0, which
            	// is transparent, so a recycled row does not keep black.
            	if(data.hot == 1){
                	holder.m_headImage.setBackgroundColor(getResources().getColor(R.color.rgb_0_0_0));
                }else{
                	holder.m_headImage.setBackgroundColor(0);
                }

                // the option view's id carries the row position for its click handler
                holder.m_optionImage.setId(position);
                holder.m_title.setText(data.title);
	        	// Shows the raw counts as formatted by String.format in the default locale.
	        	holder.m_follows.setText(String.format("%d", data.videoCount));
	        	holder.m_likes.setText(String.format("%d", data.likeCount));
	        	// A recycled row keeps the thumbnail and owner click of its earlier item: drop both, so a tap
	        	// on the image reaches the row again.
	        	holder.m_TypeImage.setImageUrl(null, UfiVolley.getImageLoader());
	        	holder.m_TypeImage.setOnClickListener(null);
	        	holder.m_TypeImage.setClickable(false);

            	// A bookmark shows the owner's Facebook thumbnail, with loading and broken
            	// placeholders, and a tap on it opens the owner's UserInfoActivity.
            	if(data.type == ListItem.ITEM_TYPE_BOOKMARK)
	        	{
                    holder.m_user_follow_like.setVisibility(View.VISIBLE);

            		holder.m_TypeImage.setImageUrl(FbUtil.getUserThumbnail(data.fbId), UfiVolley.getImageLoader());
        			holder.m_TypeImage.setDefaultImageResId(R.drawable.now_loading);
    				holder.m_TypeImage.setErrorImageResId(R.drawable.broken);
    				holder.m_TypeImage.setVisibility(View.VISIBLE);
    				
    				holder.m_TypeImage.setOnClickListener(new View.OnClickListener() {
    					public void onClick(View clickedView) {
    						
    						Intent intent = new Intent(m_activity,UserInfoActivity.class); 
    						intent.putExtra("user_id", data.owner);
    						m_activity.startActivityForResult(intent, BaseActivity.REQUEST_NEXT_PAGE); 
    		        	}
                    });
	        	}
	        	else if(data.type == ListItem.ITEM_TYPE_PLAYLIST)
	        	{


                    // A playlist shows a fixed avatar; its URL was set to null above, so no
                    // earlier download replaces it.
                    holder.m_TypeImage.setVisibility(View.VISIBLE);
                    holder.m_TypeImage.setImageResource(R.drawable.avatar_youtube);
                    holder.m_TypeImage.setDefaultImageResId(R.drawable.avatar_youtube);

	        		holder.m_TypeImage.invalidate();
	        		

                    holder.m_user_follow_like.setVisibility(View.VISIBLE);
	        	}
                else{
                    // The like view is shown for every type, so recycled rows never hide it.
                    holder.m_user_follow_like.setVisibility(View.VISIBLE);
                }
        		
	        	// Picks the count icon again on each bind, because the query order can change
	        	// between binds.
	        	changeCountIcon(holder.m_followsIcon);
                holder.m_optionImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Reads the position that was stored in the option view's id during this
                        // bind.
                        showMenu(v.getId());
                    }
                });


            }
	        return convertView;
		}
		
		public class Holder {
			ImageView m_headImage;
            ImageView m_optionImage;
	        TextView m_title;
	        TextView m_likes;
	        ImageView m_followsIcon;
	        NetworkImageView m_TypeImage;
	        TextView m_follows;
            View m_user_follow_like;
		}

        /**
         * With the "hotList" query order the popular icon is shown, with any other order the
         * amount icon; a null icon is ignored.
         */
        private void changeCountIcon(ImageView icon) {
            if (icon != null) {
                String order = SmartDeviceEx.getApiQueryOrder();
                if ("hotList".equals(order)) {
                    icon.setImageResource(R.drawable.ico_popular_s);
                } else {
                    icon.setImageResource(R.drawable.ico_amount_s);
                }
            }
        }
	}


}
