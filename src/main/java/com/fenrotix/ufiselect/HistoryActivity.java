/*
 * Shows one of three server-backed lists, chosen by the "type" intent extra: the user's search
 * history, the user's watch history, or search results built from the options saved in the
 * "search" preferences. getData requests one page through ShareMuchClient and parses it in the
 * listener callback. It then applies the page on the UI thread through appendData or
 * appendSearchData, and the adapter's getView asks for the next page when the last row is bound.
 * Tapping a row opens a user, bookmark, tag or saved search, or queues the videos in the embedded
 * UfiPlayer; option icons and long clicks open an OptionWindow, whose like and share results come
 * back through the event bus and the share callbacks. Both history lists can be wiped on the
 * server, and search results can be multi-selected and handed to BookmarkSelectActivity.
 */
package com.fenrotix.ufiselect;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.FacebookDialog;
import com.fenrotix.common.AndroidUtil;
import com.fenrotix.common.Converter;
import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.player.UfiPlayer;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.Filter;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.data.VideoDetail;
import com.fenrotix.ufiselect.api.response.BaseResponse;
import com.fenrotix.ufiselect.api.response.ListItemResponse;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;
import com.fenrotix.ufiselect.facebook.FbUtil;
import com.fenrotix.ufiselect.mediaplayer.MediaPlayerService;
import com.fenrotix.ufiselect.popup.FullScreenWindow;
import com.fenrotix.ufiselect.popup.OptionWindow;
import com.fenrotix.ufiselect.popup.SelectWindow;
import com.fenrotix.ufiselect.popup.ShareTo3rdPartyApp;
import com.fenrotix.ufiselect.volley.UfiVolley;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * onClick dispatches on view id and covers the back, delete, check, confirm and cancel buttons and
 * the full-screen intro's confirm button. onItemLongClick serves list rows, onLongClick serves the
 * video info panel, and the two share callbacks receive choices from the option menu.
 */
public class HistoryActivity extends BaseActivity  implements View.OnClickListener, AdapterView.OnItemLongClickListener, View.OnLongClickListener, ShareTo3rdPartyApp.IOnShare3rdPartyAppItemClickListener{

	private final static String TAG = "HistoryActivity";
	/**
	 * Backing list of mAdapter. ArrayAdapter keeps this same reference, so mAdapter.add, addAll
	 * and clear change it, and appendSearchData, setPlayerPlaybackList and getCurrentPlayItem read
	 * it directly.
	 */
	private List<ListItem> m_List = new ArrayList<ListItem>();
	private ListViewAdapter mAdapter;
	
	/**
	 * Key of the last page that returned rows. getData refuses a second request for this key, and
	 * appendData or appendSearchData reset it to null when a page comes back empty.
	 */
	private String m_CurrentPage  = null;
	/**
	 * Key the server gave for the following page. Null or empty means there are no more pages:
	 * getView then stops fetching and the loading footer is removed. It starts as "0", but the
	 * first request is made with the empty string.
	 */
	private String m_NextPage = "0";
	private View m_FooterView;
	private ListView m_listview;
	/**
	 * Read from the "type" extra in onCreate and fixed after that. Besides the data source, it
	 * selects the row layouts, the action bar and whether a player is built.
	 */
	private int m_Type = TYPE_SEARCH_HISTORY;
	private SelectWindow m_select;

	/**
	 * Items held while a Facebook login is pending, so that onSessionStateChange can finish the
	 * share that onShare2Faceook began.
	 */
	private ListItem m_shareParentItem;
	private ListItem m_shareSelectedItem;
	private FullScreenWindow m_FullScreenWindow;
	
	/**
	 * Values of the "type" extra, also passed on to the player in its bundle.
	 */
	public static final int TYPE_SEARCH_HISTORY = 1;
	public static final int TYPE_WATCH_HISTORY  = 2;
	public static final int TYPE_SEARCH = 3;
	/**
	 * String form of the Filter from getFilter. It is sent with every search page and handed to
	 * BookmarkSelectActivity.
	 */
	private String m_filter = "";
	/**
	 * Server sort key from getSMSort, sent with every search page.
	 */
	private String m_sort = "";
	/**
	 * Item type requested from search, chosen in onCreate from the Media, Category and SMCategory
	 * preferences.
	 */
	private int m_search_type = ListItem.ITEM_TYPE_VIDEO_YOUTUBE;
	//menu
	private OptionWindow menu;
	//player
	private UfiPlayer m_ufiPlayer;
	/**
	 * Row item the option menu currently acts on. It is set by showWatchHistoryMenu,
	 * showSearchMenu and getCurrentPlayItem, and is changed in place when a like-count event
	 * arrives.
	 */
	private ListItem LongClickItem;
	
	private NetworkImageView m_videoInfoOwnerImage;
	private TextView m_videoInfoTitle;
	private TextView m_videoInfoOwner;
	private TextView m_videoInfoDescription;
	private ScrollView m_videoInfoDescriptionScroller;
	private LinearLayout m_videoInfoLayout;
	private ImageView m_videoInfoButton;
	/**
	 * Whether the description scroller is showing. Only the info button's listener flips it.
	 */
	private boolean m_videoInfoUnfold = false;
	
	//auth
	private boolean requestShare = false;
	private boolean requestPublish = false;
	
	/**
	 * True while a page request is outstanding. getData returns at once while it is set, and each
	 * response runnable clears it on the UI thread, so at most one page loads at a time.
	 */
	private boolean m_IsGettingData = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_watch_history);

		//menu
		menu = new OptionWindow(this);
		// The menu's share entries call back into onShare2Faceook and onShare2Line.
		menu.setShare3rdPartyAppItemClickListener(this);
		
       	//register event bus
    	EventManager.register(this);		
		
    	//load intent param
		m_Type = getIntent().getIntExtra("type", HistoryActivity.TYPE_SEARCH_HISTORY);


		//load action bar
		if(m_Type == TYPE_SEARCH_HISTORY){
			// The two history types share one action bar layout and differ only in the title
			// string.
			CustomActionBar ABar = new CustomActionBar(this, this.getActionBar(), R.layout.actionbar_logo_del);
			ABar.show(this);
			TextView title = (TextView)findViewById(R.id.searchHistoryTitle);
			title.setText(getString(R.string.search_record));
		}else if(m_Type == TYPE_WATCH_HISTORY){
			CustomActionBar ABar = new CustomActionBar(this, this.getActionBar(), R.layout.actionbar_logo_del);
			ABar.show(this);
			TextView title = (TextView)findViewById(R.id.searchHistoryTitle);
			title.setText(getString(R.string.watch_record));
		}else if(m_Type == TYPE_SEARCH){
			// Search mode reads the saved "search" preferences, and missing keys default to 1. For
			// example, Media 1 with Category 2 searches playlists, and Media 2 with SMCategory 2
			// searches bookmarks. Any SMCategory other than 1 or 2 falls to tags, and all defaults
			// give ITEM_TYPE_VIDEO_YOUTUBE.
			Filter filter = getFilter();
			m_filter = filter.toString();
			
			m_search_type = ListItem.ITEM_TYPE_VIDEO_YOUTUBE;
			SharedPreferences preferences = HistoryActivity.this.getSharedPreferences("search", Context.MODE_PRIVATE);
			int m_Media = preferences.getInt("Media", 1);	
			int m_Category = preferences.getInt("Category", 1);
			int m_SMCategory = preferences.getInt("SMCategory", 1);
			int m_SMSort = preferences.getInt("SMSort", 1);
			m_sort = getSMSort(m_SMSort);
			Debug.d(TAG,"filter:"+m_filter);
			if(m_Media == 1){
				if(m_Category == 1){
					m_search_type = ListItem.ITEM_TYPE_VIDEO_YOUTUBE;
				}else{
					m_search_type = ListItem.ITEM_TYPE_PLAYLIST;					
				}
			}else{
				if(m_SMCategory == 1){
					m_search_type = ListItem.ITEM_TYPE_OWNER;
				}else if(m_SMCategory == 2){
					m_search_type = ListItem.ITEM_TYPE_BOOKMARK;
				}else{
					m_search_type = ListItem.ITEM_TYPE_TAG;
				}
			}	
			// Owner results get the plain logo bar. Every other result type gets the search result
			// bar, which btn_check swaps for the select variant and btn_confirm or btn_cancel swap
			// back.
			if(m_search_type == ListItem.ITEM_TYPE_OWNER){
				CustomActionBar ABar = new CustomActionBar(this, this.getActionBar(), R.layout.actionbar_logo);
				ABar.show(this);
			}else{
				CustomActionBar ABar = new CustomActionBar(this, this.getActionBar(), R.layout.actionbar_search_result);
				ABar.show(this);
			}
			TextView title = (TextView)findViewById(R.id.searchHistoryTitle);
			title.setText(R.string.search_result);
		}

	
		
		// For search history this leaves m_ufiPlayer and m_videoInfoLayout null, and the null
		// checks in the lifecycle and config methods depend on that.
		initPlayer();
		
		//setting listview
		m_listview = (ListView)findViewById(R.id.searchHistoryListView);
		m_listview.setOnItemLongClickListener(this);
		// The footer row sits at position getCount, past the last item, so the item click and long
		// click handlers filter it out by position. It stays until a page reports no next key or a
		// request fails.
		m_FooterView = ActivityCommon.addListViewFooterLoading(this, m_listview);
		mAdapter = new ListViewAdapter(this, m_List);
		m_listview.setAdapter(mAdapter);
		m_listview.clearChoices();
		m_listview.setOnItemClickListener(m_OnItemClickListener);
		
		// This activity is passed as the last argument, and onClick handles the
		// dialog_fullscreen_button_confirm id by switching the intro off.
		m_FullScreenWindow = new FullScreenWindow(this, R.drawable.img_mini_player, R.string.fullscreen_intro_longclick_description, R.string.fullscreen_intro_confirm, 0, this);	
		
		// First page, requested with the empty key. m_CurrentPage is still null here, so getData's
		// duplicate check cannot stop it.
		getData("");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// player service
		if (AndroidUtil.isServiceRunning(getApplicationContext(), MediaPlayerService.class) == false) {
			Intent it = new Intent(this, MediaPlayerService.class);
			startService(it);
		}		
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Open popups are dismissed when the activity stops, so no window stays up over a screen
		// that is no longer visible.
		if (m_select != null) {
			m_select.dismiss();
		}	
		if (m_FullScreenWindow != null) {
			m_FullScreenWindow.close();
		}	

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player is closed and the activity unregistered, so no later event reaches a
		// destroyed activity.
		if(m_ufiPlayer != null){
			m_ufiPlayer.close();			
		}
		EventManager.unregister(this);
		EventManager.clearSkipMethodVerifications();
	}
	

    @Override
    protected void onResume() {
        super.onResume();
        
        if(m_ufiPlayer != null){
        	if(m_Type == TYPE_SEARCH_HISTORY){
            	m_ufiPlayer.hidePlayer();
            	m_videoInfoLayout.setVisibility(View.GONE);
        	}
        	// Refresh the player's video info and move its lock from the MINI type set in onPause
        	// back to NONE while this screen is in front.
        	m_ufiPlayer.notifyVideoInfoUpdated();
        	m_ufiPlayer.lockPlayer(MediaPlayerService.PLAYER_LOCK_SCREEN_TYPE_NONE);
        }
           
	}

	@Override
	protected void onPause() {
		super.onPause();
        
		if(m_ufiPlayer != null){
			// While paused, the player is locked to the MINI type and hidden unless SmartDeviceEx
			// reports background play on. Orientation is forced back to portrait on every pause.
			m_ufiPlayer.lockPlayer(MediaPlayerService.PLAYER_LOCK_SCREEN_TYPE_MINI);
			
			boolean backgroundPlay = SmartDeviceEx.getBackgroundPlayStatus();
			if(backgroundPlay == false){
				m_ufiPlayer.hidePlayer();
			}
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}	  

	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {  
        super.onConfigurationChanged(newConfig);
    	Debug.d(TAG,"onConfigurationChanged");
    	// Search history has neither the info panel nor the player, and is held in portrait.
    	if(m_videoInfoLayout != null){
    		// The info panel is hidden on every configuration change. onUpdateVideoInfo shows it
    		// again only when the player is visible in normal screen.
    		m_videoInfoLayout.setVisibility(LinearLayout.GONE);
    	}
    	// With no player or a hidden one, the screen is held in portrait. With a visible player,
    	// the action bar shows in portrait and is hidden in landscape.
    	if(m_ufiPlayer == null || m_ufiPlayer.isVisiable() == false){
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}else{  	
    		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
    			getActionBar().show();
    		}
    		else{
    			getActionBar().hide();
    		} 
    	}
    }   	
    

	protected void initPlayer(){

		// Search history hides both the player view and the info panel and creates no UfiPlayer.
		// The other types create one, send the info panel's long click to onLongClick, and let its
		// button fold the description.
		if(m_Type == TYPE_SEARCH_HISTORY){
			findViewById(R.id.media_player_view).setVisibility(View.GONE);
			findViewById(R.id.video_info_layout).setVisibility(View.GONE);
		}else{
			m_ufiPlayer = new UfiPlayer(this);
			
			//for video information
			m_videoInfoLayout = (LinearLayout)findViewById(R.id.video_info_layout);
			m_videoInfoLayout.setOnLongClickListener(this);
			m_videoInfoOwnerImage = (NetworkImageView) m_videoInfoLayout.findViewById(R.id.video_info_owner_image);
			m_videoInfoTitle = (TextView) m_videoInfoLayout.findViewById(R.id.video_info_title_txt);
			m_videoInfoOwner = (TextView) m_videoInfoLayout.findViewById(R.id.video_info_owner_name_txt);
			m_videoInfoDescription = (TextView) m_videoInfoLayout.findViewById(R.id.video_info_description);
			m_videoInfoDescriptionScroller = (ScrollView)m_videoInfoLayout.findViewById(R.id.video_info_description_scroller);
			m_videoInfoButton = (ImageView)m_videoInfoLayout.findViewById(R.id.video_info_button);
			m_videoInfoButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Visibility is set from the flag before the flag flips. The first press, with
					// the flag false, shows the description, and the second press hides it.
					m_videoInfoDescriptionScroller.setVisibility(m_videoInfoUnfold?View.GONE:View.VISIBLE);
					m_videoInfoUnfold = !m_videoInfoUnfold;
				}});
		}		
	}
	
	public int getActivityType(){
		return m_Type;
	}

	/**
	 * EventBus calls this by name on the main thread for each MessageEvent posted while the
	 * activity is registered. Ids not listed fall through and are ignored.
	 */
	public void onEventMainThread(MessageEvent event) {
		Debug.d(TAG, "EventBus Receive Msg: " + event.getMessage());
		
		switch(event.getMessage())
		{
			case MessageEvent.MSG_ID_UPDATE_VIDEO_POINT_INFO:
				onUpdateVideoPoint(event.getData());
				break;
			case MessageEvent.MSG_ID_CLOSE_POPUP_WINDOW:
				if(menu != null){
					menu.close();
				}
				Debug.d(TAG,"MessageEvent.MSG_ID_CLOSE_POPUP_WINDOW");
				break;
			case MessageEvent.MSG_ID_CANNOT_PLAY:
				onPlayVideoError();
				break;
			case MessageEvent.MSG_ID_UPDATE_VIDEO_INFO:
				onUpdateVideoInfo(event.getData());
				break;
			case MessageEvent.ERROR_TOAST:{
				// The error code arrives as an int and is appended to the connect error text.
				int error_code = event.getData().getInt("error_code");
				String error_string = getString(R.string.error_code_connect)+error_code;
				ActivityCommon.showAutoDismissMessage(this, error_string);}
				break;
			case MessageEvent.ERROR_PLAY_TOAST:
				ActivityCommon.showAutoDismissMessage(this, getString(R.string.error_code_play));
				break;
				
			case MessageEvent.MSG_ID_UPDATE_LISTITEM_LIKE_COUNT:{
				// Applies to LongClickItem, the item the menu was last opened for. "++" records a
				// like and "--" removes one, any other state changes nothing, and the redraw
				// updates that row's likes text.
				String state = (String) event.getData().getCharSequence("state");
				if(state.equals("++")){
					LongClickItem.likeCount++;
					LongClickItem.likeStatus = 1;
					mAdapter.notifyDataSetChanged();
				}
				if(state.equals("--")){
					LongClickItem.likeCount--;
					LongClickItem.likeStatus = 0;
					mAdapter.notifyDataSetChanged();
				}}
				break; 

		}
	}
	

	
	protected void onPlayVideoError()
	{
		return;
	}
	
	/**
	 * Fills the info panel from the VideoDetail parcelable and tags it with the video uid, which
	 * getCurrentPlayItem later matches against the list. The panel is filled every time but stays
	 * visible only when the player is visible in normal screen; otherwise it is hidden again at
	 * once.
	 */
	public void onUpdateVideoInfo(Bundle data){

		if(m_Type!=TYPE_SEARCH_HISTORY){
			if(data != null){
				VideoDetail videoDetail = (VideoDetail) data.getParcelable("VideoDetail");
				if(videoDetail != null){
					m_videoInfoLayout.setVisibility(LinearLayout.VISIBLE);
					m_videoInfoLayout.setTag(videoDetail.uid);
					m_videoInfoTitle.setText(videoDetail.title);
					m_videoInfoOwner.setText(videoDetail.owner);
					m_videoInfoDescription.setText(videoDetail.description);
					m_videoInfoOwnerImage.setImageUrl(videoDetail.imgUrl, UfiVolley.getImageLoader());
					m_videoInfoOwnerImage.setDefaultImageResId(R.drawable.now_loading);
					m_videoInfoOwnerImage.setErrorImageResId(R.drawable.pic_avatar_noset);
					
					if(m_ufiPlayer != null && m_ufiPlayer.isVisiable() == true && m_ufiPlayer.isNormalscreen() == true){
						//do nothing
					}else{
						if(m_videoInfoLayout != null){
							m_videoInfoLayout.setVisibility(LinearLayout.GONE);	
						}
					}
				}
			}
		}
	}
	
	/**
	 * Progress events carry vid, point and duration. The adapter copies them onto the matching row
	 * so its progress bar follows playback.
	 */
	public void onUpdateVideoPoint(Bundle data) {
		if (data != null) {
			String vid = data.getString("vid");
			int point = data.getInt("point");
			int duration = data.getInt("duration");
			mAdapter.updatePointByVID(vid, point, duration);
		}
	}
	
	/**
	 * Plays the tapped item inside a queue made of the list's video items only, in list order. It
	 * does nothing if position is past the end or the tapped item is not a video.
	 */
	private void setPlayerPlaybackList(List<ListItem> list, int position)
	{
		if (list != null && list.size() > position) {
			ListItem clickItem = list.get(position);
			if(clickItem.isVideo()){
				
				ArrayList<ListItem> vPlaybackList = new ArrayList<ListItem>();
				// index of the clicked item within the video-only playback list
				int playIndex = 0;
				for(int i = 0 ; i != list.size() ; i++ ){
					if(list.get(i).isVideo()){
						if(i == position){
							// For the list [video, tag, video, video] with position 2: one video
							// has been queued when i reaches 2, so playIndex is 1 and the queue
							// holds three videos.
							playIndex = vPlaybackList.size();
						}
						vPlaybackList.add(list.get(i));
					}
				}

				// The bundle tells the player which activity and list type started playback and
				// carries the same queue.
				Bundle playBundle = new Bundle();
				playBundle.putString("activityFrom", this.getComponentName().getClassName());
				playBundle.putInt("type", m_Type);
				playBundle.putParcelableArrayList("list",vPlaybackList);
				m_ufiPlayer.play(playIndex , vPlaybackList, playBundle );
			}
		}
	}
	
	/**
	 * Applies a successful history page. A non-empty page records its key as current, stores the
	 * server's next key and appends every item. An empty page sets both keys to null, which ends
	 * paging and leads the caller to remove the footer.
	 */
	private void appendData(String nextpage,ListItemResponse res){
		int size = res.listItem.size(); 
		Debug.d(TAG,"getHistoryData size: " + size);
		if (size > 0) {
			m_CurrentPage = nextpage;
    		m_NextPage = res.nextPage;
    		mAdapter.addAll(res.listItem);
    		Debug.d(TAG,"nextpage:" + res.nextPage);
		} 
		else {
			m_NextPage = null;
    		m_CurrentPage = null;
		}
	}
	/**
	 * Same paging rules as appendData, except that an item whose uid already appears in m_List is
	 * skipped, so a result repeated across pages is shown once. Items added earlier from this same
	 * page count too, because m_List is the adapter's backing list.
	 */
	private void appendSearchData(String nextpage,ListItemResponse res){
		
		int size = res.listItem.size(); 
		Debug.d(TAG,"getHistoryData size: " + size);
		if (size > 0) {
			m_CurrentPage = nextpage;
    		m_NextPage = res.nextPage;
    		for(ListItem i:res.listItem){
    			boolean isfound=false;
	    		for(ListItem j:m_List){
	    			if(i.uid.equals(j.uid)){
	    				isfound=true;
	    				break;
	    			}
	    		}
	    		if(isfound==false)
	    			mAdapter.add(i);
    		}
    		Debug.d(TAG,"nextpage:" + res.nextPage);

		} 
		else {
			m_NextPage = null;
    		m_CurrentPage = null;
		}
	}
	/**
	 * Requests one page for the current type; page is "" for the first page and m_NextPage after
	 * that. All three branches follow the same pattern: set the busy flag, parse in the callback,
	 * then apply the page, remove the footer when paging ends, and clear the flag on the UI
	 * thread.
	 */
	private void getData(final String page){
		if(m_IsGettingData) return;
		// This stops a repeat request for a page that already returned rows, for example when the
		// server hands back the same key as the next page.
		if(m_CurrentPage != null && m_CurrentPage.equals(page)) return;
		if(m_Type == TYPE_WATCH_HISTORY){
			m_IsGettingData = true;
			ShareMuchClient.get_watch_record(page, new IHttpPostListener() {

				@Override
				public void onResponse(String response) {
					
					Debug.d(TAG,"response:"+response);
					// Parsing runs in the listener callback. The adapter, list view and paging
					// fields are only touched inside runOnUiThread.
					final ListItemResponse res = ResponseParser.parseListItemResponse(response);
		       	    runOnUiThread(new Runnable() {
		    				
		    				@Override
		    				public void run() {
		    					if(res.isSuccess()){
		    						appendData(page,res);
		    					}
		    					else{
		    						// On failure the footer goes and the error is shown, while
		    						// both paging keys keep their previous values.
		    						m_listview.removeFooterView(m_FooterView);
		    						showToast(res);
		    					}
		    					if(m_NextPage == null || m_NextPage.length() == 0){
		    						m_listview.removeFooterView(m_FooterView);
		    					}
		    					// Cleared last. Until this runs, every getData call, including
		    					// those from getView, returns early.
		    					m_IsGettingData = false;
		    				}
		    	       	});
				}
	    	});		

		}else if(m_Type == TYPE_SEARCH_HISTORY){
			m_IsGettingData = true;
			ShareMuchClient.get_search_record(page, new IHttpPostListener() {

				@Override
				public void onResponse(String response) {
					
					Debug.d(TAG,"response:"+response);
					final ListItemResponse res = ResponseParser.parseListItemResponse(response);
		       	    runOnUiThread(new Runnable() {
		    				
		    				@Override
		    				public void run() {
		    					if(res.isSuccess()){
		    						appendData(page,res);
		    					}
		    					else{
		    						m_listview.removeFooterView(m_FooterView);
		    						showToast(res);
		    					}
		    					if(m_NextPage == null || m_NextPage.length() == 0){
		    						m_listview.removeFooterView(m_FooterView);
		    					}
		    					m_IsGettingData = false;
		    				}
		    	       	});
				}
	    	});	

		}else if(m_Type == TYPE_SEARCH){
			m_IsGettingData = true;
			// Every search page sends the same type, filter and sort, all fixed in onCreate.
			ShareMuchClient.search(m_search_type, m_filter, m_sort, page, new IHttpPostListener() {

				@Override
				public void onResponse(String response) {
					
					Debug.d(TAG,"response:"+response);
					final ListItemResponse res = ResponseParser.parseListItemResponse(response);
		       	    runOnUiThread(new Runnable() {
		    				@Override
		    				public void run() {
		    					if(res.isSuccess()){
		    						appendSearchData(page,res);
		    					}
		    					else{
		    						m_listview.removeFooterView(m_FooterView);
		    						showToast(res);
		    					}
		    					// Unlike the history branches, this tests nextPage from this
		    					// response rather than m_NextPage, so a failed response without a
		    					// next key removes the footer here as well.
		    					if(res.nextPage == null || res.nextPage.length() == 0){
		    						m_listview.removeFooterView(m_FooterView);
		    					}
		    					Debug.d(TAG,"response:res.nextPage="+res.nextPage);
		    					m_IsGettingData = false;
		    				}
		    	       	});
				}
	    	});	

		}
	}

	/**
	 * Wipes the server-side history for the two history types and, on success, empties the list
	 * and drops the footer. Search mode sends no request, and the paging keys are left as they
	 * were.
	 */
	private void clear(){
		if(m_Type == TYPE_WATCH_HISTORY){
			ShareMuchClient.clear_watch_record(new IHttpPostListener() {

				@Override
				public void onResponse(String response) {
					final BaseResponse res = ResponseParser.parseResult(response);
		       	    runOnUiThread(new Runnable() {
		    				@Override
		    				public void run() {
		    					if(res.isSuccess()){
		    						ActivityCommon.showAutoDismissMessage(HistoryActivity.this, "Delete Complete");
		    						mAdapter.clear();
		    						if(m_FooterView != null)
		    							m_listview.removeFooterView(m_FooterView);
		    					}else{
		    						showToast(res);
		    					}
		    				}
		    	       	});
				}
	    	});
		}else if(m_Type == TYPE_SEARCH_HISTORY){
			ShareMuchClient.clear_search_record(new IHttpPostListener() {

				@Override
				public void onResponse(String response) {
					final BaseResponse res = ResponseParser.parseResult(response);
		       	    runOnUiThread(new Runnable() {
		    				@Override
		    				public void run() {
		    					if(res.isSuccess()){
		    						ActivityCommon.showAutoDismissMessage(HistoryActivity.this, "Delete Complete");
		    						mAdapter.clear();
		    						if(m_FooterView != null)
		    							m_listview.removeFooterView(m_FooterView);
		    					}else{
		    						showToast(res);
		    					}
		    				}
		    	       	});
				}
	    	});
		}
	}
	@Override
	public void onClick(android.view.View v) {
		switch(v.getId()){
		case R.id.btn_back:
			// Back finishes with RESULT_OK for the caller's startActivityForResult.
			setResult(Activity.RESULT_OK);
			finish();	  	
		    break;
		case R.id.btn_delete:
			// Asks before deleting. Either button dismisses the window, but only
			// dialog_select_right, shown with the confirm image, runs clear. In search mode the
			// message stays empty.
			m_select = new SelectWindow(this,new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					m_select.dismiss();
					if(v.getId() == R.id.dialog_select_right){
						clear();
					}
				}});
			String msg = "";
			if(m_Type == TYPE_WATCH_HISTORY){
				msg = getString(R.string.history_delete_all_watch);
			}else if(m_Type == TYPE_SEARCH_HISTORY){
				msg = getString(R.string.history_delete_all_search);
			}
			m_select.show(msg, R.drawable.btn_cancel_mb, R.drawable.btn_confirm_mb);
			break;
			
		case R.id.btn_confirm:
			 // Confirm ends multi-select. It restores the normal result bar and, if any rows are
			 // still checked, opens BookmarkSelectActivity with their uids, the search type and
			 // the filter. Choice mode is reset even when nothing was checked.
			 ActionBar actionbar = getActionBar();
	  		 CustomActionBar ABar = new CustomActionBar(this, actionbar, R.layout.actionbar_search_result);
	  		 ABar.show(this);
	  		 
	  		 SparseBooleanArray checked = m_listview.getCheckedItemPositions();
	  		 if(checked.size()>0){
	  			 List<String> ids = new ArrayList<String>();
	  			 for(int i =0 ; checked != null && i < checked.size(); i++){
	  				// positions that were unchecked again remain with a false value
	  				if(!checked.valueAt(i)) continue;
	  				Debug.d(TAG,"selected:" +checked.keyAt(i));
	  				ListItem item = mAdapter.getItem(checked.keyAt(i));
	  				Debug.d(TAG,"uid:" +item.uid);
	  				ids.add(item.uid);
	  			 }
	  			 if(!ids.isEmpty()){
	  				// Checked rows 0 and 3 with uids "a" and "d" give "a,d".
	  				String allid = StringUtils.join(ids,",");
	  				Debug.d(TAG,"ids="+allid);
	  				Intent intent = new Intent(this,BookmarkSelectActivity.class);
	  				intent.putExtra("type", m_search_type);
	  				intent.putExtra("filter", m_filter);
	  				intent.putExtra("uids", allid);
	  				this.startActivityForResult(intent, REQUEST_NEXT_PAGE);
	  			 }
	  		}
	  		 
	  		 m_listview.setChoiceMode(ListView.CHOICE_MODE_NONE);
	  		 m_listview.clearChoices();
	  		 mAdapter.notifyDataSetChanged();
			break;
		// Check enters multi-select. The redraw makes getSearchVideoView and getSearchOtherView
		// show their checkboxes; while this mode lasts, getView stops paging and item clicks only
		// redraw rows.
		case R.id.btn_check:
	  		 {
				 ActionBar actionbar3 = getActionBar();
		  		 CustomActionBar ABar3 = new CustomActionBar(this, actionbar3, R.layout.actionbar_search_result_select);
		  		 ABar3.show(this);
			 }
	  		 m_listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	  		 m_listview.clearChoices();
	  		 mAdapter.notifyDataSetChanged();
			break;
		// Cancel leaves multi-select without acting on any checked rows.
		case R.id.btn_cancel:
			{
				 ActionBar actionbar2 = getActionBar();
		  		 CustomActionBar ABar2 = new CustomActionBar(this, actionbar2, R.layout.actionbar_search_result);
		  		 ABar2.show(this);
			}
	  		m_listview.setChoiceMode(ListView.CHOICE_MODE_NONE);
	  		m_listview.clearChoices();
	  		mAdapter.notifyDataSetChanged();
	  		break;
	  		
		// Storing longClick false in the "first" preferences stops the full-screen intro from
		// showing on later video taps.
		case R.id.dialog_fullscreen_button_confirm:{
			SharedPreferences preferences = HistoryActivity.this.getSharedPreferences("first", Context.MODE_PRIVATE);
			preferences.edit().putBoolean("longClick", false).commit();}
			break;
	  	default:
			break;
		}		
	}
	/**
	 * Row holder shared by the watch history, search video and search other layouts; each layout
	 * fills only the views it has. It also keeps the row's item, so a click on the option icon,
	 * which carries the holder as its tag, can find that item.
	 */
	private class VideoHolder{
		ImageView option;
		NetworkImageView img ;
		TextView title ;
		TextView likes;
		TextView follows;
		NetworkImageView m_TypeImage;
		TextView time;
		ProgressBar progress;
		ImageView checkbox;
		View group;
		ListItem item;
	}
	
	/**
	 * Adapter over m_List. It picks a row layout from m_Type and, for search, from the item type,
	 * and it drives paging from getView.
	 */
	public class ListViewAdapter extends ArrayAdapter<ListItem> {

		private LayoutInflater m_Inflater;

		public ListViewAdapter(Context context, List<ListItem> list) {
			// super receives m_List itself, so the adapter and the activity work on one shared
			// list.
			super(context, 0, m_List);
			m_Inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// Search results use two row layouts, video (type 5) and the rest, so ListView recycles a
		// row only into a row of its own layout.
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// The history types never reach type 1, and every search video row is type 0 as well.
			return (m_Type == TYPE_SEARCH && getItem(position).type != ListItem.ITEM_TYPE_VIDEO_YOUTUBE) ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if(m_Type == TYPE_SEARCH_HISTORY){
					convertView = getSearchHistoryView(position,convertView,parent);
			}else if(m_Type == TYPE_WATCH_HISTORY){
				
					convertView = getWatchHistoryView(position,convertView,parent);

			}else if(m_Type == TYPE_SEARCH){
				convertView = getSearchView(position,convertView,parent);
			}
			// Binding the last data row starts the next page, unless the key is null or empty or
			// multi-select is on. With 20 rows, binding position 19 calls getData, whose guards
			// drop repeats while a request is still out.
			if(m_NextPage != null && m_NextPage.isEmpty() == false && position + 1 == this.getCount()
				&& m_listview.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE){
				getData(m_NextPage);
			}
			
				
			return convertView;
		}

		
		/**
		 * update Video point UI according the point and duration getting by VID 
		 * @param vid
		 */
		public void updatePointByVID(String vid, int point, int duration)
		{
			// Stops at the first uid match, so with duplicate uids only the first row is updated.
			// An unknown vid changes nothing and triggers no redraw.
			for(int i = 0 ; i != this.getCount() ; i++) {
				ListItem item = this.getItem(i);
				if(item.uid.equals(vid)) {
					item.point = point;
					item.duration = duration;
					this.notifyDataSetChanged();
					break;
				}
			}
		}
		/**
		 * This split matches getItemViewType, so a recycled convertView always comes from the same
		 * layout and its tag holds a VideoHolder of the right shape.
		 */
		private View getSearchView(int position, View convertView, ViewGroup parent){
			ListItem item = getItem(position);
			if(item.type == ListItem.ITEM_TYPE_VIDEO_YOUTUBE){
				convertView = getSearchVideoView(position,convertView,parent);
			}else{
				convertView = getSearchOtherView(position,convertView,parent);
			}
			return convertView;
		}
		private View getSearchVideoView(int position, View convertView, ViewGroup parent){
			final ListItem item = getItem(position);
			VideoHolder holder;
			// A null convertView means a fresh row, whose views are looked up once and cached in
			// the holder. A recycled row reuses its holder, and every field is reset below because
			// the row may have shown another item.
			if (convertView == null) {
				convertView = m_Inflater.inflate(R.layout.item_search_video,
						parent, false);
				holder = new VideoHolder();
				holder.option = (ImageView)convertView.findViewById(R.id.item_search_video_option); 
				holder.img = (NetworkImageView)convertView.findViewById(R.id.item_search_video_image);
				holder.title = (TextView)convertView.findViewById(R.id.item_search_video_title_txt);
				holder.time = (TextView)convertView.findViewById(R.id.item_search_video_time_txt);
				holder.progress =(ProgressBar)convertView.findViewById(R.id.item_search_video_progress_bar);
				holder.checkbox = (ImageView)convertView.findViewById(R.id.item_search_checkbox);
				convertView.setTag(holder);
			} else {
				holder = (VideoHolder) convertView.getTag();
			}
			holder.img.setImageUrl(item.imgUrl, UfiVolley.getImageLoader());
			holder.img.setErrorImageResId(R.drawable.broken);
			holder.img.setDefaultImageResId(R.drawable.now_loading);
			holder.title.setText(item.title);
			holder.time.setText(Converter.convertDurationtoString(item.duration));
			// The bar shows only once playback has a position. Its percent comes from point
			// against duration, and it is hidden again for a recycled row whose item has no point.
			if( item.point > 0 ){
				holder.progress.setVisibility(View.VISIBLE);
				holder.progress.setProgress(Converter.convertPlayProgressPercent(item.point, item.duration));
			}
			else
			{
				holder.progress.setVisibility(View.GONE);
			}
			
			// The checkbox mirrors the list view's own checked state and is hidden outside
			// multi-select.
			if(m_listview.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE){
				if(m_listview.isItemChecked(position)){
					holder.checkbox.setImageResource(R.drawable.btn_checked_lb);
				}else{
					holder.checkbox.setImageResource(R.drawable.btn_check_lb);
				}
				holder.checkbox.setVisibility(View.VISIBLE);
			}else{
				holder.checkbox.setVisibility(View.GONE);
			}
			holder.item = item;
			// The holder goes on the option icon so showSearchMenu can read the item from the
			// clicked view. The listener is set again on every bind.
			holder.option.setTag(holder);
			holder.option.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					showSearchMenu(v);
				}});
			return convertView;
		}
		private View getSearchOtherView(int position, View convertView, ViewGroup parent){
			final ListItem item = getItem(position);
			VideoHolder holder;
			if(convertView == null){
				convertView =  m_Inflater.inflate(R.layout.item_search, parent, false);      
				holder = new VideoHolder();
				holder.option = (ImageView)convertView.findViewById(R.id.item_search_option);
				holder.title = (TextView)convertView.findViewById(R.id.item_search_text);
				holder.likes = (TextView)convertView.findViewById(R.id.item_search_likes);
				holder.follows = (TextView)convertView.findViewById(R.id.item_search_follows);
				holder.checkbox=(ImageView)convertView.findViewById(R.id.item_search_checkbox);
				holder.group=convertView.findViewById(R.id.item_search_right);
				holder.m_TypeImage =  (NetworkImageView)convertView.findViewById(R.id.item_user_type_head_img);
				convertView.setTag(holder);
			}else{
				holder = (VideoHolder)convertView.getTag();
			}
			if(item != null){
				holder.title.setText(item.title);
				// The follows view shows the item's video count, and the likes view shows its like
				// count.
				holder.follows.setText(String.format("%d", item.videoCount));
				holder.likes.setText(String.format("%d", item.likeCount));
				if(m_listview.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE){
					if(m_listview.isItemChecked(position)){
						holder.checkbox.setImageResource(R.drawable.btn_checked_sb);
					}else{
						holder.checkbox.setImageResource(R.drawable.btn_check_sb);
					}
					holder.checkbox.setVisibility(View.VISIBLE);
					// In multi-select the checkbox takes the place of the right-hand group.
					holder.group.setVisibility(View.GONE);
				}else{
					holder.checkbox.setVisibility(View.GONE);
					holder.group.setVisibility(View.VISIBLE);
				}
				holder.item = item;
				// Bookmark rows show the owner's Facebook thumbnail, which opens that owner's user
				// page. Tag rows have neither thumbnail nor option icon, which matches
				// showSearchMenu opening no menu for tags. Other rows show only the option icon.
				if(item.type == ListItem.ITEM_TYPE_BOOKMARK){
					holder.m_TypeImage.setImageUrl(FbUtil.getUserThumbnail(item.fbId), UfiVolley.getImageLoader());
					holder.m_TypeImage.setDefaultImageResId(R.drawable.now_loading);
					holder.m_TypeImage.setErrorImageResId(R.drawable.broken);
					holder.m_TypeImage.setVisibility(View.VISIBLE);
					holder.option.setVisibility(View.VISIBLE);
					
					holder.m_TypeImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
	    					Intent intent = new Intent(HistoryActivity.this,UserInfoActivity.class);
	    			        // Passes item.owner as user_id, while clickUser passes an owner row's
	    			        // own uid.
	    			        intent.putExtra("user_id", item.owner);
	    			        startActivityForResult(intent, REQUEST_NEXT_PAGE);
						}

					});
				}else if(item.type == ListItem.ITEM_TYPE_TAG){
					holder.m_TypeImage.setVisibility(View.GONE);
					holder.option.setVisibility(View.GONE);
				}else{
					holder.m_TypeImage.setVisibility(View.GONE);
					holder.option.setVisibility(View.VISIBLE);
				}
				holder.option.setTag(holder);
				holder.option.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						showSearchMenu(v);
					}});
			}
			return convertView;
		}
		private class SearchHistoryViewHolder {
			TextView title;
		}
		/**
		 * Search history rows show only the saved query's title.
		 */
		private View getSearchHistoryView(int position, View convertView, ViewGroup parent){
			ListItem item = getItem(position);
			SearchHistoryViewHolder holder;
			if (convertView == null) {
				convertView = m_Inflater.inflate(R.layout.item_search_history,
						parent, false);
				holder = new SearchHistoryViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.search_history_tile);
				convertView.setTag(holder);
			} else {
				holder = (SearchHistoryViewHolder) convertView.getTag();
			}
			holder.title.setText(item.title);
			return convertView;
		}
		
		/**
		 * Same binding as getSearchVideoView but with the watch history layout and no checkbox;
		 * its option icon opens the watch history menu.
		 */
		private View getWatchHistoryView(int position, View convertView, ViewGroup parent){
			ListItem item = getItem(position);
			VideoHolder holder;
			if (convertView == null) {
				convertView = m_Inflater.inflate(R.layout.item_video_content,
						parent, false);
				holder = new VideoHolder();
				holder.option = (ImageView)convertView.findViewById(R.id.video_conten_listview_option); 
				holder.img = (NetworkImageView)convertView.findViewById(R.id.video_content_list_item_network_image);
				holder.title = (TextView)convertView.findViewById(R.id.video_content_list_item_title_txt);
				holder.time = (TextView)convertView.findViewById(R.id.video_content_list_item_time_txt);
				holder.progress =(ProgressBar)convertView.findViewById(R.id.video_content_list_item_progress_bar);
				convertView.setTag(holder);
			} else {
				holder = (VideoHolder) convertView.getTag();
			}
			holder.img.setImageUrl(item.imgUrl, UfiVolley.getImageLoader());
			holder.img.setErrorImageResId(R.drawable.broken);
			holder.img.setDefaultImageResId(R.drawable.now_loading);
			holder.title.setText(item.title);
			holder.time.setText(Converter.convertDurationtoString(item.duration));
			if( item.point > 0 ){
				holder.progress.setVisibility(View.VISIBLE);
				holder.progress.setProgress(Converter.convertPlayProgressPercent(item.point, item.duration));
			}
			else
			{
				holder.progress.setVisibility(View.GONE);
			}
			holder.item = item;
			holder.option.setTag(holder);
			holder.option.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					showWatchHistoryMenu(v);
				}});
			return convertView;
		}

	}
	
	/**
	 * Clicks at or past getCount land on the footer and are ignored. In multi-select the list view
	 * toggles the check itself, and the redraw here updates the checkbox images.
	 */
	private AdapterView.OnItemClickListener  m_OnItemClickListener = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if(position < mAdapter.getCount()) {
				if(m_listview.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE){
					ListItem item = (ListItem) mAdapter.getItem(position);
					if (item.type == ListItem.ITEM_TYPE_OWNER) {
						clickUser(item);
					} else if (item.type == ListItem.ITEM_TYPE_BOOKMARK
							|| item.type == ListItem.ITEM_TYPE_PLAYLIST) {
						clickBookmark(item);
					} else if (item.type == ListItem.ITEM_TYPE_TAG) {
						clickTag(item);
					} else if (item.type == ListItem.ITEM_TYPE_SEARCH_RECORD) {
						clickSearch(item);
					} else if (item.type == ListItem.ITEM_TYPE_VIDEO_YOUTUBE) {
						// The full list and position are passed, and setPlayerPlaybackList narrows
						// them to videos. The intro window shows on every video tap until its
						// confirm button stores longClick false.
						setPlayerPlaybackList(m_List, position);
		        		
		        		boolean firstShow = getSharedPreferences("first", Context.MODE_PRIVATE).getBoolean("longClick", true);
		        		if (firstShow) {
		        			m_FullScreenWindow.show();
		        		}						
					}
				}else{
					mAdapter.notifyDataSetChanged();
				}
			}
		}};
		
	@Override
	protected int getPageID() {
		// Any type other than the two history types maps to PAGE_SEARCH.
		return m_Type == HistoryActivity.TYPE_WATCH_HISTORY ? Pages.PAGE_WATCH_HISTORY :
			m_Type == HistoryActivity.TYPE_SEARCH_HISTORY ? Pages.PAGE_SEARCH_HISTORY : 
				Pages.PAGE_SEARCH;
	}
	
	private void clickUser(ListItem user) {
        Intent intent = new Intent(this,UserInfoActivity.class);
        intent.putExtra("user_id", user.uid);
        startActivityForResult(intent, REQUEST_NEXT_PAGE);    		
	}
	
	/**
	 * Playlists and bookmarks both open VideoListActivity in normal mode with the whole item.
	 */
	private void clickBookmark(ListItem item) {
        Intent intent = new Intent(this,VideoListActivity.class);
        intent.putExtra("ListMode", "normal");
        intent.putExtra("ListItem", item);
        startActivityForResult(intent, REQUEST_NEXT_PAGE);  		
	}

	private void clickTag(ListItem item) {
		// The tag is sent both as a one-item list and by its uid.
		Intent intent = new Intent(this, CategoryItemListFragmentActivity.class);
		ArrayList<ListItem> list = new ArrayList<ListItem>();
		list.add(item);
		intent.putParcelableArrayListExtra("ListItemList", list);
		intent.putExtra("tagid", item.uid);
		startActivityForResult(intent, REQUEST_NEXT_PAGE);			
	}

	private void clickSearch(ListItem item) {
		// Reopens SearchActivity flagged as coming from history, with the saved query's filter,
		// uid type and order.
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("fromHistory", true);
		intent.putExtra("filter", item.filter.toString());
		intent.putExtra("type", item.uidType);
		intent.putExtra("order", item.order);
		startActivityForResult(intent, REQUEST_NEXT_PAGE);	
	}
	
	@Override
	protected boolean isFacebookEnabled() {
		return true;
	}

	@Override
	protected void onSessionStateChange(Session session, SessionState state, Exception exception) {
    	
    	// Once a session is open, a share postponed by checkFacebookPublishActionsPermission is
    	// sent with the stored items. They are cleared afterwards so a later state change cannot
    	// share again.
    	if (session != null && session.isOpened()) {
    		List<String> permissions = session.getPermissions();
    		List<String> subset = Arrays.asList("publish_actions");
    		if(requestShare){
    			ShareTo3rdPartyApp.shareToFacebook(this, m_UiLifecycleHelper, m_shareParentItem, m_shareSelectedItem);
    			m_shareParentItem = null;
    			m_shareSelectedItem = null;
    			requestShare = false;
    			requestPublish = false;
    		}
        }
	}
	
	/**
	 * The keyword is always set. Media 1 with Category 1, the video search in onCreate, maps all
	 * four video options; Category 2, the playlist search, maps only sort; anything else carries
	 * the keyword alone. For example, VideoLength 3, Definition 2 and UpdateTime 1 give duration
	 * "medium", definition "standard" and an empty publishedAfter.
	 */
	private Filter getFilter(){
		SharedPreferences preferences = this.getSharedPreferences("search", Context.MODE_PRIVATE);
		
		int m_Media = preferences.getInt("Media", 1);	
		int m_Category = preferences.getInt("Category", 1);
		int m_Sort = preferences.getInt("Sort", 1);
		int m_UpdateTime = preferences.getInt("UpdateTime", 1);
		int m_VideoLength =  preferences.getInt("VideoLength", 1);
		int m_Definition = preferences.getInt("Definition", 1);
		String m_Keyword = preferences.getString("Keyword","");
		
		Filter filter = new Filter();
		filter.keyword = m_Keyword;
		if(m_Media == 1){
			if(m_Category == 1){
				filter.duration=getDuration(m_VideoLength);
				filter.definition=getDefinition(m_Definition);
				filter.publishedAfter=getUpdateTime(m_UpdateTime);	
				filter.sort=getSort(m_Sort);
			}else if(m_Category == 2){
				filter.sort=getSort(m_Sort);
			}
		}
		return filter;
	}
	
	/**
	 * Maps the SMSort preference to the sort key. 1 and any value outside 2 to 7 give "titleAsc";
	 * 5, for example, gives "videoCountDesc".
	 */
	private String getSMSort(int sort){
		return sort == 2 ? "titleDesc"
		: sort == 3 ? "updateTimeDesc"
		: sort == 4 ? "updateTimeAsc"
		: sort == 5 ? "videoCountDesc"
		: sort == 6 ? "videoCountAsc"
		: sort == 7 ? "hotList" : "titleAsc";
	}
	/**
	 * 1 and any unlisted value give "relevance"; 3, for example, gives "viewCount".
	 */
	private String getSort(int sort){
		return sort == 2 ? "date"
		: sort == 3 ? "viewCount"
		: sort == 4 ? "title"
		: sort == 5 ? "rating"
		: sort == 6 ? "videoCount" : "relevance";
	}	
	/**
	 * Anything but 2, 3 or 4 gives "any".
	 */
	private String getDuration(int videoLength){
		return	videoLength == 2 ? "short"
		: videoLength == 3 ? "medium"
		: videoLength == 4 ? "long":"any";
	}
	/**
	 * Anything but 2 or 3 gives "any".
	 */
	private String getDefinition(int definition){
		return definition == 2 ? "standard"
		: definition == 3 ? "high":"any";
	}
	/**
	 * 1 and any unlisted value give the empty string instead of a timestamp.
	 */
	private String getUpdateTime(int updateTime){
		return updateTime == 2 ? Filter.getOneWeekBeforeTimeStamp()
		: updateTime == 3 ? Filter.getOneMonthBeforeTimeStamp()
		: updateTime == 4 ? Filter.getOneYearBeforeTimeStamp():"";
	}	
	
	/**
	 * Runs only while the info panel is on screen. It finds the row whose uid matches the panel's
	 * tag, set in onUpdateVideoInfo, and makes it the menu target. The loop does not break, so
	 * with duplicate uids the last match wins; with no match, LongClickItem keeps its previous
	 * value.
	 */
	private void getCurrentPlayItem(){
		
		if(m_videoInfoLayout.isShown()){
			String uid = (String)m_videoInfoLayout.getTag();
			
			for(ListItem item : m_List){
				if(item.uid.equals(uid)){
					 LongClickItem  = item;
					menu.setLongClickItem(LongClickItem);
				}
			}
		}
	}	

	private void showWatchHistoryMenu(View view){
		// The view may be the option icon or the whole row, since both carry the same VideoHolder
		// as their tag.
		VideoHolder wathHolder  = (VideoHolder) view.getTag() ;
		LongClickItem = wathHolder.item;
		menu.setLongClickItem(LongClickItem);
		menu.show(OptionWindow.OtherVideoMode);	
	}
	
	private void showSearchMenu(View view){

		// As with the watch history menu, the view may be the option icon or the row; both tags
		// hold the row's VideoHolder.
		VideoHolder searchHolder  =  (VideoHolder) view.getTag() ;
		LongClickItem = searchHolder.item;
		menu.setLongClickItem(LongClickItem);
	
		if (LongClickItem != null && LongClickItem.type != ListItem.ITEM_TYPE_TAG) {

				// Follow status comes from ShareMuchData, while like status is read from the item
				// itself.
				boolean status = ShareMuchData.getFollowStatus(LongClickItem.uid);
				int likeStatus = LongClickItem.likeStatus;
				Debug.d(TAG, "status=" + status + "likeStatus=" + likeStatus+
						"type=" + LongClickItem.type);
				// The menu variant for type 1 depends on both follow status and like status. Type
				// 2 depends on follow status only, and every other type uses variant 4.
				switch (LongClickItem.type) {
				case ListItem.ITEM_TYPE_BOOKMARK:
					if (status && likeStatus == 1) {
						menu.show(OptionWindow.OtherBookmarkCancelFollowCancelLikeMode);
					} else if (status && likeStatus == 0) {
						menu.show(OptionWindow.OtherBookmarkCanceFollowlLikeMode);
					} else if (!status && likeStatus == 1) {
						menu.show(OptionWindow.OtherBookmarkFollowCancelLikeMode);
					} else {
						menu.show(OptionWindow.OtherBookmarkFollowLikeMode);
					}
					break;
				case ListItem.ITEM_TYPE_PLAYLIST:
						if (status) {
							menu.show(OptionWindow.NormalCancelFollowMode);
						} else {
							menu.show(OptionWindow.NormalMode);
						}
					break;
				default:
					menu.show(OptionWindow.OtherVideoMode);
					break;
				}
		}

	}
	@Override
	public boolean onItemLongClick(android.widget.AdapterView<?> parent,
			View view, int position,
			long id) {
		// Search history rows, type 6 rows and the footer row (at or past getCount, with no item)
		// have no menu, so their long click is not consumed. A row whose menu opens consumes it, so
		// its release does not also fire the item click.
		if(m_Type == TYPE_SEARCH_HISTORY || position >= mAdapter.getCount()){
			return false;
		}else if(m_Type == TYPE_WATCH_HISTORY){
			showWatchHistoryMenu(view);
		}else if(m_Type == TYPE_SEARCH){
			showSearchMenu(view);
		}
		// showSearchMenu opens nothing for a tag, so that long click is not consumed.
		if(LongClickItem == null || LongClickItem.type == ListItem.ITEM_TYPE_TAG) return false;

		return true;
	}
	
	/**
	 * Records the share, keeps both items for onSessionStateChange, then shares now or after login
	 * through checkFacebookPublishActionsPermission.
	 */
	@Override
	public void onShare2Faceook(ListItem parentItem, ListItem selectedItem) {
		
		SmartDeviceEx.saveShareBehavior(this, selectedItem);	
		
		m_shareParentItem = parentItem;
		m_shareSelectedItem = selectedItem;
		
		checkFacebookPublishActionsPermission(this);
	}
	
	@Override
	public void onShare2Line(ListItem parentItem, ListItem selectedItem) {
		
		SmartDeviceEx.saveShareBehavior(this, selectedItem);
		
		// A Line share goes out at once with a link built for "line"; it needs no session.
		String strShareLink = ShareTo3rdPartyApp.generateShareTo3rdPartyAppLink(parentItem, selectedItem, "line");
		
		ShareTo3rdPartyApp.shareToLine(this, selectedItem.title, strShareLink);
	}
	
	/**
	 * Shares at once when the share dialog can be presented and a session is already open.
	 * Otherwise it marks the share as pending and opens a session, and onSessionStateChange
	 * completes it with the stored items.
	 */
	private void checkFacebookPublishActionsPermission(Activity activity)
	{
		if (FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG) &&
		    (Session.getActiveSession() != null && Session.getActiveSession().isOpened())) {
    		List<String> permissions = Session.getActiveSession().getPermissions();
    		List<String> subset = Arrays.asList("publish_actions");
    		ShareTo3rdPartyApp.shareToFacebook(this, m_UiLifecycleHelper, m_shareParentItem, m_shareSelectedItem);
    	}else{
    		requestShare = true;
    		requestPublish = false;
    		Session.openActiveSession(activity, true, m_fb_callback);
    	}
	}
	/**
	 * Long-pressing the info panel opens the video menu for the playing row, as found by
	 * getCurrentPlayItem. It returns false, so the long click is not marked as consumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		if(m_Type == TYPE_SEARCH_HISTORY){
			return false;
		}

		getCurrentPlayItem();
		
		menu.show(OptionWindow.OtherVideoMode);
		return false;
	}
}
