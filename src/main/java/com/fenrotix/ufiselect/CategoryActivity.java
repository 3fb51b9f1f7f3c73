/*
 * Home screen activity that shows a paging banner feed and a list of categories, both filled from
 * asynchronous server requests whose callbacks move onto the UI thread before touching views or
 * the shared lists. onCreate registers with both event buses, starts the media player service when
 * it is not running, uploads queued behavior records and fetches the banner feed, while onResume
 * fetches the category list again on every return. A tap on a banner page reaches onTouch, which
 * acts on m_PageSelectedListItem as set by the pager's page listener. A broadcast receiver
 * rebuilds the feed on hot list updates, and onDestroy undoes each registration made in onCreate
 * and stamps the exit time that the next launch uploads.
 */
package com.fenrotix.ufiselect;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.fenrotix.common.AndroidUtil;
import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.common.UfiSelectApplication;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.Behavior;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.response.BaseResponse;
import com.fenrotix.ufiselect.api.response.ListItemResponse;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;
import com.fenrotix.ufiselect.facebook.FbUtil;
import com.fenrotix.ufiselect.mediaplayer.MediaPlayerEventBus;
import com.fenrotix.ufiselect.mediaplayer.MediaPlayerService;
import com.fenrotix.ufiselect.popup.MenuWindow;
import com.fenrotix.ufiselect.popup.SelectWindow;
import com.fenrotix.ufiselect.provider.DbUtility;
import com.fenrotix.ufiselect.volley.UfiVolley;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * SimpleDateFormat is built without a locale in two places, and onTouch handles taps itself
 * instead of calling performClick.
 */
@SuppressLint({ "SimpleDateFormat", "ClickableViewAccessibility" })
public class CategoryActivity extends BaseActivity 
						   implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener {
	
	private static final String TAG = "CategoryActivity";
	
	// Public action names for other components; the receiver registered in onCreate listens to a
	// different, hot list action.
	public static final String GCM_UPDATE = "com.fenrotix.ufiselect.gcm.update";
	public static final String GCM_BROADCAST = "com.fenrotix.ufiselect.gcm.broadcast";
	public static final String GCM_MAILBOX_UPDATE = "com.fenrotix.ufiselect.gcm.mailbox.update";
	
	// Name of the preferences file holding the "Show" flag and "LastTime" stamp that
	// showAdvancedVersion reads and writes.
	private final static String ADVANCED_VER = "AdvancedVer";
	
	private MenuWindow m_PopupMenu;

	// Last of ACTION_DOWN or ACTION_MOVE seen by onTouch; an ACTION_UP counts as a tap only when
	// this is not ACTION_MOVE, so any drag between press and release opens nothing.
	private int PrevMotionEvent;
	
	// Set by onPageSelected from the selected page view's tag and read by onTouch on ACTION_UP to
	// choose what to open.
	private ListItem m_PageSelectedListItem;
	
	// Grows across paged friend requests in m_GraphUserListCallback; its size is passed to each
	// follow-up request.
	private ArrayList<String> m_MyFriendFbId = new ArrayList<String>();
	// Rows of the category list: four fixed entries followed by the followed categories, rebuilt
	// by getCategoryData and bound by showCategory.
	public ArrayList<ListItem> m_vNeedDisplayCategory;
	// Server feed items followed by the two synthetic entries of types -2 and -1; cleared and
	// refilled on each non-empty feed response.
	public ArrayList<ListItem> m_vBlinkFeed;
	
	private CustomActionBar m_ActionBar;
	// Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
	// activity.
	private HotListBroadcaseReceiver m_HotListReceiver;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);	
		
		Debug.d(TAG, "onCreate");

		MediaPlayerEventBus.register(this);

		m_application = (UfiSelectApplication)getApplication();
		
		// Reads the launching intent before the screen is built, so it may put another activity on
		// top right away.
		checkPlayerOnClick();
		
		m_ActionBar = new CustomActionBar(this, getActionBar(), R.layout.actionbar_default);
		m_ActionBar.show(this);
		// The action bar is registered in its own right so it receives bus events apart from this
		// activity.
		EventManager.register(m_ActionBar);
		
		EventManager.register(this);
		
		m_ViewPager = (ViewPager) findViewById(R.id.category_viewpager);
		m_vNeedDisplayCategory = new ArrayList<ListItem>();
		m_vBlinkFeed = new ArrayList<ListItem>();
		
		// The service is started only when it is not already running, so returning to this screen
		// does not start it again.
		if (!AndroidUtil.isServiceRunning(getApplicationContext(), MediaPlayerService.class)) {
				
			Intent it = new Intent(this, MediaPlayerService.class);
			startService(it);
		}
		
		m_PopupMenu = new MenuWindow(this);

		//upload pending user behavior
		onProcessUploadUserBehavior();

		Debug.d(TAG, "screenHeightDp:" + getResources().getConfiguration().screenHeightDp);
		Debug.d(TAG, "screenWidthDp:" + getResources().getConfiguration().screenWidthDp);
		Debug.d(TAG, "fontScale:" + getResources().getConfiguration().fontScale);
		Debug.d(TAG, "scaledDensity:" + getResources().getDisplayMetrics().scaledDensity);
		Debug.d(TAG, "density:" + getResources().getDisplayMetrics().density);
		Debug.d(TAG, "densityDpi:" + getResources().getDisplayMetrics().densityDpi);
		
		// A "goaccount" extra opens account settings on top of the home screen at once.
		if (this.getIntent().getBooleanExtra("goaccount", false)) {
			Intent intent = new Intent(this, SettingAccountActivity.class);
			startActivityForResult(intent, REQUEST_NEXT_PAGE);
		}
		//check third party link
		
		doShowShareFrom3rdPartyLink(this.getIntent().getExtras());

		showBlinkFeedPage();
		
		m_HotListReceiver = new HotListBroadcaseReceiver();
        // Each broadcast with this action calls showBlinkFeedPage, replacing the pager's views and
        // dots.
        IntentFilter itFilter = new IntentFilter("com.fenrotix.ufiselect.gcm.update.hotlist");
        registerReceiver(m_HotListReceiver, itFilter);
        
        // When background play is unavailable, the stored "backgroup_play" preference is forced to
        // false so the setting cannot stay on.
        if(!SmartDeviceEx.getBackgroundPlayStatus()){
        	SharedPreferences preferences = getSharedPreferences(
        			"setting", Context.MODE_PRIVATE);
    		preferences.edit().putBoolean("backgroup_play", false).commit();
        }
        
		// Only update method 1 triggers the update check here; other values skip it.
		if (SmartDeviceEx.getAppUpdateMethod() == 1)
			ActivityCommon.checkUpdate(this, false);
		
		// The advanced version prompt runs only in builds whose package name differs from the
		// standard Google Play package.
		if (!getPackageName().equals(
				SmartDeviceEx.getGooglePlayForStandardPackageName(this))) {
			
			showAdvancedVersion();
		}
	}

	// Reopens the screen named by the "activityFrom" class name inside the nested "playBundle"
	// extra: VideoListActivity gets "ListMode" and the lead item as "ListItem", HistoryActivity
	// gets "type". A missing intent, extras or bundle, or any other class name, returns without
	// launching.
	private void checkPlayerOnClick() {
		Intent i = getIntent();
		if (i == null)
			return;
		Bundle b = i.getExtras();
		if (b == null)
			return;
		Bundle data = b.getBundle("playBundle");
		if (data == null)
			return;

		String activityFrom = data.getString("activityFrom");

		Intent intent = null;

		if (VideoListActivity.class.getName().equals(activityFrom)) {
			String listMode = data.getString("ListMode");
			ListItem leadListItem = data.getParcelable("leadListItem");
			data.getParcelableArrayList("list");

			intent = new Intent(this, VideoListActivity.class);
			intent.putExtra("ListMode", listMode);
			intent.putExtra("ListItem", leadListItem);
			

		} else if (HistoryActivity.class.getName().equals(activityFrom)) {
			int type = data.getInt("type");
			
			intent = new Intent(this, HistoryActivity.class);
			intent.putExtra("type", type);
		}
		
		if (intent != null) {
			startActivityForResult(intent, REQUEST_NEXT_PAGE);
		}
	}
	
	@Override
	protected void  onNewIntent (Intent intent){
		super.onNewIntent(intent);
		
		//check third party link
		doShowShareFrom3rdPartyLink(intent.getExtras());
	}
	
	@Override
	public void onStart() {
		super.onStart();

		ActivityCommon.ShowActionBarUserIcon(this);
	}
	
	@Override
	public void onResume() {
        super.onResume();
		
        // The popup menu is hidden whenever the screen comes back into view.
        m_PopupMenu.hide();
        
        // The category list is requested again on every resume, so follow changes made on other
        // screens show up here.
        getCategoryData();
	}
	
	// Builds a fresh adapter over m_vNeedDisplayCategory on each call; rows are clicked through
	// onItemClick.
	public void showCategory() {
		
		ListView lv = (ListView)findViewById(R.id.category_listview);
		
		CategoryListViewAdapter mAdapter = new CategoryListViewAdapter(this, R.layout.item_category_listview, m_vNeedDisplayCategory);
		
		mAdapter.setShowCategoryIcon(true);

		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);
	}
	
	// Synthetic feed entry; type -1 marks the hot users page, which both the feed builder and
	// onTouch switch on.
	private ListItem getHotUserItem() {
		ListItem ret = new ListItem();
		ret.title = getString(R.string.hot_user_title);
		ret.imgUrl = "";
		ret.type = -1;
		
		return ret;
	}

	// Synthetic feed entry; type -2 marks the hot bookmark page, whose picture comes from the
	// first hot bookmark that has an image.
	private ListItem getHotBookmarkItem() {
		ListItem ret = new ListItem();
		ret.title = getString(R.string.hot_bookmark);
		ret.imgUrl = getUrlFromHotBookmarks();
		ret.type = -2;
		
		return ret;
	}
	
	// Scans ShareMuchData.m_HotBookmarks in order and returns the first non-empty imgUrl, or "" if
	// none has one; with bookmarks whose urls are null, "" and "a.jpg", the result is "a.jpg".
	private String getUrlFromHotBookmarks() {

		String url = "";

		for (ListItem i : ShareMuchData.m_HotBookmarks) {
			if (i.imgUrl != null && !i.imgUrl.isEmpty()) {
				url = i.imgUrl;
				break;
			}
		}

		return url;
	}
	
	// Inflates a layout with ten avatar slots and fills as many as there are hot users, up to ten;
	// with four hot users, slots 5 to 10 are left as the layout defines them.
	private View getHotUsers() {
		
		int[] ids = {
				R.id.hot_user_1, R.id.hot_user_2, R.id.hot_user_3, R.id.hot_user_4,
				R.id.hot_user_5, R.id.hot_user_6, R.id.hot_user_7, R.id.hot_user_8,
				R.id.hot_user_9, R.id.hot_user_10
		};
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView =  inflater.inflate(R.layout.layout_hot_users, null);
		
		for (int i=0; i<ids.length && i<ShareMuchData.m_HotUsers.size(); i++) {
			NetworkImageView img = (NetworkImageView) convertView.findViewById(ids[i]);
			
			ListItem user = ShareMuchData.m_HotUsers.get(i);
			// Each avatar is loaded through Volley from the user's fbId, showing a loading picture
			// meanwhile and a blank avatar on error.
			img.setImageUrl(FbUtil.getUserThumbnail(user.fbId), UfiVolley.getImageLoader());
			img.setDefaultImageResId(R.drawable.now_loading);
			img.setErrorImageResId(R.drawable.avatar_nobody);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		
		return convertView;
	}


	private void showBlinkFeedPage() {

		// The feed is requested with "0"; the listener parses on the callback's thread and touches
		// views and lists only inside runOnUiThread.
		ShareMuchClient.get_blinkfeed2("0", new IHttpPostListener() {

			@Override
			public void onResponse(String response) {

				Debug.d(TAG, "get_blinkfeed2:" + response);

				final ListItemResponse res = ResponseParser
						.parseListItemResponse(response);

				if (res.isSuccess()) {
					CategoryActivity.this.runOnUiThread((new Runnable() {
						@Override
						public void run() {
							int size = res.listItem.size();
							Debug.d(TAG, "getBlinkFeedData size: " + size);

							// An empty feed leaves the current pager and m_vBlinkFeed untouched.
							if (size > 0) {

								m_vBlinkFeed.clear();
								m_vBlinkFeed.addAll(res.listItem);
						
								// add hot bookmark view
								m_vBlinkFeed.add(getHotBookmarkItem());
								
								// add hot user view
								m_vBlinkFeed.add(getHotUserItem());
								
								ArrayList<View> list = new ArrayList<View>();
								
								for (ListItem item : m_vBlinkFeed) {

									// Only types -1, -2, bookmark and playlist get a view; other
									// items are dropped, so list can be shorter than m_vBlinkFeed.
									// Each view carries its item as the tag that onPageSelected
									// reads.
									switch (item.type) {
									case -1:
										View view = getHotUsers();
										view.setTag(item);
										view.setOnTouchListener(CategoryActivity.this);
										list.add(view);
										break;
										
									case -2:

										NetworkImageView img = new NetworkImageView(CategoryActivity.this);
										img.setTag(item);
										img.setImageUrl(item.imgUrl, UfiVolley.getImageLoader());
										img.setDefaultImageResId(R.drawable.now_loading);
										img.setErrorImageResId(R.drawable.broken);
										img.setScaleType(ImageView.ScaleType.CENTER_CROP);
										img.setOnTouchListener(CategoryActivity.this);
										list.add(img);
										break;
										
									case ListItem.ITEM_TYPE_BOOKMARK:
									case ListItem.ITEM_TYPE_PLAYLIST:
										NetworkImageView img1 = new NetworkImageView(CategoryActivity.this);
										img1.setTag(item);
										img1.setImageUrl(item.imgUrl, UfiVolley.getImageLoader());
										img1.setDefaultImageResId(R.drawable.now_loading);
										img1.setErrorImageResId(R.drawable.broken);
										img1.setScaleType(ImageView.ScaleType.CENTER_CROP);
										img1.setOnTouchListener(CategoryActivity.this);
										list.add(img1);
										break;

									default:
										break;
									}
									
								}
								// The start position is a multiple of the view count, so position
								// % list_size is 0 and the first view shows first while leaving
								// room to swipe back; with 6 views the pager starts at 3000, and
								// 3000 % 6 = 0.
								initViewPager(list, list.size() * 500);
								
							}
						}

					}));

				} else {

					showToast(res);
				}
			}

		});
		
	}
	
	/**
	 * Upload user behavior
	 */
	private void onProcessUploadUserBehavior() {

		// Queued behavior rows from the database are joined by two records built from the previous
		// session's launch and exit stamps before everything is uploaded in one request.
		ArrayList<Behavior> vBehavior = DbUtility
				.getBehaviors(getApplicationContext());

		if (vBehavior != null && vBehavior.size() >= 0) {

			
			String launch_timestamp = DbUtility.getSetting(
					getApplicationContext(),
					"launch_timestamp");

			String exit_timestamp = DbUtility.getSetting(
					getApplicationContext(),
					"exit_timestamp");

			//Add last exit timestamp
			if (exit_timestamp != null && !exit_timestamp.isEmpty()) {
				
				// The exit record is added whenever an exit stamp exists, even if the use-time
				// step below fails to parse.
				Behavior lastExitTime = new Behavior(0,
						-1, "", exit_timestamp,
						-1, Behavior.BID_EXIT_APP);
				vBehavior.add(lastExitTime);

				if (launch_timestamp != null && !launch_timestamp.isEmpty()) {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");

					Date launch_date;
					try {
						launch_date = sdf.parse(launch_timestamp);

						// Session length in seconds between the stored stamps; launch 10:00:00 and
						// exit 10:05:30 give 330. Zero or negative lengths add no record, and a
						// parse failure skips only this record.
						long use_time = (sdf.parse(exit_timestamp).getTime() - launch_date
								.getTime()) / 1000;

						if (use_time > 0) {
							Behavior useTime = new Behavior(
									0,
									-1, "",
									exit_timestamp, (int) use_time,
									Behavior.BID_USE_TIME);
							vBehavior.add(useTime);
						}

					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
			
			// On success the queued rows are deleted; the two session records were only built in
			// memory, so nothing else needs removing.
			ShareMuchClient.add_behavior(vBehavior, new IHttpPostListener() {

				@Override
				public void onResponse(String response) {

					BaseResponse res = ResponseParser
							.parseResult(response);
					

					if (res.isSuccess()) {

						DbUtility.deleteBehaviors(getApplicationContext());
		
					} else {

						showToast(res);
					}

				}
			});
			
		}
		
		// Both stamps are reset to now after the upload is queued. If the process dies before
		// onDestroy rewrites the exit stamp, the next launch sees equal stamps, gets a length of 0
		// and adds no use-time record.
		DbUtility.saveSetting(getApplicationContext(),
				"launch_timestamp", Behavior.getCurrentTimeStamp());//set start using time
		
		DbUtility.saveSetting(getApplicationContext(),
				"exit_timestamp", Behavior.getCurrentTimeStamp());//set default exit time for abnormal exit 
	}
	
	@SuppressLint("NewApi")
	public void initViewPager(final List<View> mList, int position) {

		final TextView title = (TextView) findViewById(R.id.category_video_title);

		LinearLayout m_LinearLayout = (LinearLayout) findViewById(R.id.category_drop);
		// One indicator dot per page view, indexed like mList so the selected index can light its
		// own dot.
		final ImageView[] mImageDots = new ImageView[mList.size()];

		final int list_size = mList.size();

		// remove all before
		if (m_LinearLayout.getChildCount() > 0) {

			// Dots from an earlier call are removed, because a feed refresh calls this method
			// again.
			m_LinearLayout.removeAllViews();
		}

		for (int i = 0; i < list_size; i++) {
			ImageView image = new ImageView(this);
						
			int size = (int) getResources().getDimension(R.dimen.view_indicator_size);
			int spacing = (int) getResources().getDimension(R.dimen.view_indicator_spacing);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(0, 0, spacing, 0);
			image.setLayoutParams(lp);
			
			image.setImageResource(R.drawable.dot_nomal);
			mImageDots[i] = image;
			m_LinearLayout.addView(image);
		}

		CategoryPagerAdapter mViewPagerAdapter = new CategoryPagerAdapter(this, mList);

		// The listener is installed before the adapter and start position are set.
		m_ViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// position is an ever-growing pager index; taking it modulo list_size folds it
				// back onto mList. With 5 views, page 2503 maps to index 3. The title comes from
				// the page's own item, as feed items of other types than 1, 2, -1 and -2 add no
				// view and m_vBlinkFeed's indexes may differ from mList's.
				int index = position % list_size;
				
				m_PageSelectedListItem = (ListItem) mList.get(index).getTag();
				
				// Exactly one dot, the one at index, shows focus; all the others are reset to
				// normal.
				for (int i = 0; i < mImageDots.length; i++) {
					if (i == index) {
						mImageDots[i].setImageResource(R.drawable.dot_focus);
					} else {
						mImageDots[i].setImageResource(R.drawable.dot_nomal);
					}
				}

				title.setText(m_PageSelectedListItem.title);
				m_ViewPager.invalidate();

			}

			@Override
			public void onPageScrolled(int current_position, float persent, int px) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

		});

		m_ViewPager.setAdapter(mViewPagerAdapter);

		// Jumps to the given position; with the multiple chosen in showBlinkFeedPage this lands on
		// mList's first view.
		m_ViewPager.setCurrentItem(position);

		m_ViewPager.invalidate();
	}


	/**
	 * get category data
	 */
	private void getCategoryData() {
		ShareMuchClient.get_category_type_list(new IHttpPostListener() {

			@Override
			public void onResponse(String response) {

				Debug.d(TAG, "get_category_type_list:" + response);

				final String strOld = SmartDeviceEx.getCategoryTypeList(CategoryActivity.this.getApplicationContext());
				if (strOld == null || strOld.isEmpty() || strOld != response) {
					final ListItemResponse res = ResponseParser.parseListItemResponse(response);

					if (res.isSuccess()) {
						Debug.d(TAG, "get_category_type_list : " + res.listItem.toString());

						// The raw response is saved as the stored category list before the UI is
						// updated.
						SmartDeviceEx.saveCategoryTypeList(CategoryActivity.this.getApplicationContext(), response);

						CategoryActivity.this.runOnUiThread((new Runnable() {
							@Override
							public void run() {
								// An empty list leaves the displayed rows as they are, but the
								// completion event below is still posted.
								if (res.listItem.size() > 0) {

									m_vNeedDisplayCategory.clear();

									// Four fixed rows with negative uids lead the list;
									// onItemClick routes "-2" and "-4" specially, and "-1" and
									// "-3" go to startFragmentActivity.
									ListItem item1 = new ListItem();
									item1.title = CategoryActivity.this.getString(R.string.my_bookmark);
									item1.uid = "-1";
									m_vNeedDisplayCategory.add(item1);

									ListItem item2 = new ListItem();
									item2.title = CategoryActivity.this.getString(R.string.my_friend);
									item2.uid = "-2";
									m_vNeedDisplayCategory.add(item2);

									ListItem item3 = new ListItem();
									item3.title = CategoryActivity.this.getString(R.string.my_follower);
									item3.uid = "-3";
									m_vNeedDisplayCategory.add(item3);

									ListItem item4 = new ListItem();
									item4.title = CategoryActivity.this.getString(R.string.watch_later);
									item4.type = ListItem.ITEM_TYPE_BOOKMARK;
									item4.uid = "-4";
									m_vNeedDisplayCategory.add(item4);


									//only show followed categories of type 7, except uid "0"
									for (ListItem item : res.listItem) {
										// Server items are kept only if they are of the category
										// type, followed, and have a uid other than "0".
										if (item.type == ListItem.ITEM_TYPE_CATEGORY && item.follow == 1 && !item.uid.equals("0")) {
											m_vNeedDisplayCategory.add(item);
										}
									}

									showCategory();
								}

								// Completion is posted after a successful parse whether or not
								// rows were added, and on failure too, so listeners hear of every
								// parsed response.
								EventManager.postMsgEvent(MessageEvent.MSG_ID_GET_CATEGORY_TYPE_LIST_COMPLETE);
							}

						}));
	        
					} else {
						EventManager.postMsgEvent(MessageEvent.MSG_ID_GET_CATEGORY_TYPE_LIST_COMPLETE);
						showToast(res);
					}
				}
			}

		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// This exit stamp replaces the default written at launch and is what the next
		// onProcessUploadUserBehavior uses.
		DbUtility.saveSetting(getApplicationContext(),
				"exit_timestamp", Behavior.getCurrentTimeStamp());
		
		MediaPlayerEventBus.postEvent(MediaPlayerEventBus.MP_EVENT_REMOVE_NOTIFICATION);
		
		ShareMuchData.stopUpdateMailCount();
		
		EventManager.unregister(m_ActionBar);
		EventManager.unregister(this);
		// Unregistrations mirror the registrations in onCreate; the receiver must be unregistered
		// here because it was registered with this activity.
		EventManager.clearSkipMethodVerifications();
		
		unregisterReceiver(m_HotListReceiver);
		
		MediaPlayerEventBus.unregister(this);
	}
	
	// Opens the category item screen for any uid not handled in onItemClick.
	public void startFragmentActivity(String uid) {
		Intent intent = new Intent(getApplicationContext(), CategoryItemListFragmentActivity.class);
		intent.putExtra("uid", uid);
		startActivity(intent);
	}
	
	// Bus handler run on the main thread; only ERROR_TOAST is handled, showing the error code
	// appended to a connection message.
	public void onEventMainThread(MessageEvent event) {
		Debug.d("EventBus", "Receive Msg: " + event.getMessage());
		
		switch(event.getMessage()) {
		case MessageEvent.ERROR_TOAST:
			int err = event.getData().getInt("error_code");
			String msg = this.getString(R.string.error_code_connect) + err;
			
			ActivityCommon.showAutoDismissMessage(this, msg);
			break;
		}
	}
	
	@Override
	protected int getPageID() {
		return Pages.PAGE_HOME; 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);			
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The uid comes from the row's ViewHolder tag. "-2" opens the owner's friends, "-4" opens
		// the watch later list, and any other uid opens the fragment screen.
		CategoryListViewAdapter.ViewHolder holder = (CategoryListViewAdapter.ViewHolder) view.getTag();
		
		if (holder != null && holder.uid != null) {
			String uid = holder.uid;
			
			if (uid.equals("-2")) {	//friends
				Intent intent = new Intent(this, UserFriendsActivity.class);
				intent.putExtra("user_name", SmartDeviceEx.getFbName());
				intent.putExtra("user_id", SmartDeviceEx.getOwnerId());
				startActivityForResult(intent, REQUEST_NEXT_PAGE);
			}  else if (uid.equals("-4")) {
				Intent intent = new Intent(this, VideoListActivity.class);
				// Index 3 is the fourth fixed row built in getCategoryData; its uid is changed to
				// "-1" in the shared list itself before it is passed as "ListItem", so the change
				// persists.
				m_vNeedDisplayCategory.get(3).uid = "-1";
				intent.putExtra("ListItem", m_vNeedDisplayCategory.get(3));
				startActivityForResult(intent, REQUEST_NEXT_PAGE);
			} else
				startFragmentActivity(uid);
		}
		

		
	}
	// Prompt window of showAdvancedVersion; its click listener dismisses the window through this
	// field.
	private SelectWindow select = null;
	@Override
	protected boolean isFacebookEnabled() {
		return true;
	}

	@Override
	protected void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
	}
    @Override      
    public void onClick(View v) {
    	// The menu button toggles the popup, showing it when hidden and hiding it when shown.
    	switch(v.getId()) {
			case R.id.btn_menu:
				
				if (!m_PopupMenu.isShowing())
					m_PopupMenu.show();
				else
					m_PopupMenu.hide();
				
				break;
				
		}

    }
    
	// Pages through friends: a non-empty page appends ids and asks for the next page with the
	// current id count, and an empty page ends the loop, storing ids joined by commas under
	// "FB_FRIEND_IDS" and posting completion. Pages of 3 then 0 users make a second request with 3
	// and store three ids.
	private Request.GraphUserListCallback m_GraphUserListCallback = new Request.GraphUserListCallback() {
		
		@Override
		public void onCompleted(List<GraphUser> users, Response response) {
			

			if (users.size() > 0) {
				
				for(GraphUser user : users) {

					m_MyFriendFbId.add(user.getId());
				}

				FbUtil.getFriendList(m_MyFriendFbId.size(), m_GraphUserListCallback);

			} else {
				
				DbUtility.saveSetting(getApplicationContext(), "FB_FRIEND_IDS", StringUtils.join(m_MyFriendFbId, ","));
				
				EventManager.postMsgEvent(MessageEvent.MSG_ID_GET_MY_FB_FRIEND_IDS_COMPLETE);
				
			}
		}
	};
	
	/**
	 * open a link shared from a 3rd party
	 * @param bundle
	 */
	private void doShowShareFrom3rdPartyLink(Bundle bundle) {

		// A missing bundle or an empty "ShareFrom3rdPartyLink" does nothing.
		if (bundle != null) {

			String url = bundle.getString("ShareFrom3rdPartyLink");

			if (url != null && !url.isEmpty()) {

				Debug.d(TAG, "ShareFrom3rdPartyLink: " + url);

				// The link is reported before its path is checked, so unsupported links are
				// reported too; the reply is not read.
				ShareMuchClient.add_share_result(url, new IHttpPostListener() {

					@Override
					public void onResponse(String response) {

						// ignore result
					}
				});

				int nType = ListItem.ITEM_TYPE_UNKNOWN;

				Uri uri = Uri.parse(url);

				// Paths must match exactly. An unknown path shows an error and returns, while a
				// null path keeps ITEM_TYPE_UNKNOWN and falls to the video list below.
				if (uri.getPath() != null) {

					if (uri.getPath().equals("/sharemuch/bookmark_list.htm")) {
						nType = ListItem.ITEM_TYPE_BOOKMARK;
					} else if (uri.getPath().equals("/sharemuch/channel.htm")) {
						nType = ListItem.ITEM_TYPE_CHANNEL;
					} else if (uri.getPath().equals("/sharemuch/playlist.htm")) {
						nType = ListItem.ITEM_TYPE_PLAYLIST;
					}  else if (uri.getPath().equals("/sharemuch/owner.htm")) {
						nType = ListItem.ITEM_TYPE_OWNER;
					} else if (uri.getPath().equals("/sharemuch/play.htm")) {
						nType = ListItem.ITEM_TYPE_VIDEO_YOUTUBE;
					} else {
						ActivityCommon.ShowErrorToast(this, getString(R.string.share_link_unsupport));
						return;
					}
				       
				}

				// uid
				String uid = uri.getQueryParameter("uid");
				// Missing query parameters become "" so the ListItem fields never hold null.
				if (uid == null)
					uid = "";

				// fbid
				uri.getQueryParameter("fbId");

				//playlist id
				String playlistId = uri.getQueryParameter("playlistId");
				if (playlistId == null)
					playlistId = "";
				
				//bookmark id
				String bookmarkId = uri.getQueryParameter("bookmarkId");
				if (bookmarkId == null)
					bookmarkId = "";
				
				//imageurl
				String imgUrl = uri.getQueryParameter("imgUrl");
				if (imgUrl == null)
					imgUrl = "";

				// title (getQueryParameter has already decoded it)
				String title = uri.getQueryParameter("title");
				if (title == null)
					title = "";

				// owner
				String owner = uri.getQueryParameter("owner");
				if (owner == null)
					owner = "";
				

				Intent intent = new Intent();

				// Owner links open the user screen by uid; all others open the video list, whose
				// item uid is bookmarkId, playlistId or uid by type, so
				// ".../playlist.htm?playlistId=42" gives an item uid of "42".
				switch (nType) {

				case ListItem.ITEM_TYPE_OWNER:
					
					intent.setClass(CategoryActivity.this, UserInfoActivity.class);
					intent.putExtra("user_id", uid);
					break;
					
				default:
					intent.setClass(CategoryActivity.this, VideoListActivity.class);

					ListItem item = new ListItem();

					item.type = nType;
					if (ListItem.ITEM_TYPE_BOOKMARK == nType) {
						item.uid = bookmarkId;
					} else if (ListItem.ITEM_TYPE_PLAYLIST == nType) {
						item.uid = playlistId;
					} else {
						item.uid = uid;
					}
					item.imgUrl = imgUrl;
					item.title = title;
					item.owner = owner;

					intent.putExtra("ListItem", item);
					intent.putExtra("ListMode", "normal");
					
					break;
				}
				
				

				// Started without a request code, unlike the other screens opened from here.
				startActivity(intent);

			}

		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// DOWN, MOVE and UP are consumed and return true; any other action, such as CANCEL,
		// returns false and leaves PrevMotionEvent as it was.
		boolean b = false;
		
		switch(event.getAction()) {
		
			case MotionEvent.ACTION_DOWN:
				PrevMotionEvent = MotionEvent.ACTION_DOWN;
				Debug.d(TAG, "MotionEvent.ACTION_DOWN");
				b = true;
				break;
			case MotionEvent.ACTION_MOVE:
				PrevMotionEvent = MotionEvent.ACTION_MOVE;
				Debug.d(TAG, "MotionEvent.ACTION_MOVE");
				b = true;
				break;
			case MotionEvent.ACTION_UP:
				// PrevMotionEvent is not reset on UP; the next DOWN resets it, so each press
				// starts a new tap check.
				if (PrevMotionEvent != MotionEvent.ACTION_MOVE) {
					
					// Bookmark and playlist pages open the video list with the page's item; -1 and
					// -2 open the hot users and hot bookmarks screens.
					switch(m_PageSelectedListItem.type) {
						case ListItem.ITEM_TYPE_BOOKMARK:
						case ListItem.ITEM_TYPE_PLAYLIST:
							Intent videoIntent = new Intent(getApplicationContext(), VideoListActivity.class);
							videoIntent.putExtra("ListMode", "normal");
							videoIntent.putExtra("ListItem", m_PageSelectedListItem);
							startActivityForResult(videoIntent, REQUEST_NEXT_PAGE);
							
							break;
			
						case -1:

							Intent HotUser = new Intent(getApplicationContext(), HotUserActivity.class);
							startActivityForResult(HotUser, REQUEST_NEXT_PAGE);
							break;
							
						case -2:

							Intent HotBookmark = new Intent(getApplicationContext(), HotBookmarkActivity.class);
							startActivityForResult(HotBookmark, REQUEST_NEXT_PAGE);
							break;
								
						default:
							break;
		
					}
					
				}
				b = true;
				break;
		
		}
		
		return b;
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		
		// The menu key only shows the popup, never hides it; every key is passed on to the
		// superclass either way.
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				
				if (!m_PopupMenu.isShowing())
					m_PopupMenu.show();
				break;

		}

		return super.onKeyDown(keyCode, event);
	}

	// Opens the store page for a fixed package through a VIEW intent on a market URI.
	private void showMarketView(){
		
		// Use below to show market
		String mAddress = "market://details?id=com.fenrotix.sharemuch";
		
		Intent marketIntent = new Intent("android.intent.action.VIEW");
		 
		marketIntent.setData(Uri.parse(mAddress));
		
		startActivity(marketIntent);		
	}
	
	// The first call only records "LastTime". Later calls, while "Show" is false, count whole days
	// since then and at two or more show the prompt once and set "Show", so it never appears
	// again. "LastTime" is written only once.
	private void showAdvancedVersion(){
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dt = new Date();
	    String current_time = df.format(dt);
	    
		SharedPreferences preferences = getSharedPreferences(ADVANCED_VER,
				Context.MODE_PRIVATE);
		boolean show = preferences.getBoolean("Show", false);
		String last_time = preferences.getString("LastTime", "");
		
		if(last_time.isEmpty()){
			
			preferences.edit().putString("LastTime", current_time).commit();
			
			Debug.d(TAG, "showAdvancedVersion last_time is empty ");
		
		}else{

			Debug.d(TAG, "showAdvancedVersion last_time = " + last_time);	
			if(!show){
				
				try {
					
					// The current time is formatted and parsed back so both dates have
					// whole-second precision. Days are truncated, so 47 hours give 1 and no
					// prompt, and any parse error is swallowed with no prompt shown.
					Date d1 = df.parse(current_time);
					Date d2 = df.parse(last_time);
				
					long diffMillis = d1.getTime() - d2.getTime();
			        long diffDays = diffMillis / (24 * 60 * 60 * 1000);
			        
			        Debug.d(TAG, "showAdvancedVersion diff days=" + diffDays);
			        
			        if(diffDays >= 2){
			        	
			        	Debug.d(TAG, "showAdvancedVersion show advanced window");
				        	
						View.OnClickListener listener = new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (v.getId() == R.id.dialog_select_right) {
									
									Debug.d(TAG, "showAdvancedVersion download");
									select.dismiss();
									showMarketView();
									
								} else {
									
									select.dismiss();
								}
							}
						};	        			        			
						
						
						select = new SelectWindow(this, listener);
						select.show(getString(R.string.advanced_version),
								R.drawable.btn_cancel_mb,
								R.drawable.btn_confirm_mb);
				        
						preferences.edit().putBoolean("Show", true).commit();
						
			        }
				} catch (Exception e){
					
				}
			}

		}
	}
	
	// Runs on the main thread when the hot list broadcast arrives and requests the feed again; the
	// request callback moves its UI work onto the UI thread itself.
	public class HotListBroadcaseReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			showBlinkFeedPage();
		}

    }
	
	// Assigned in onCreate before initViewPager can use it.
	public ViewPager m_ViewPager;
	private UfiSelectApplication m_application;
}
