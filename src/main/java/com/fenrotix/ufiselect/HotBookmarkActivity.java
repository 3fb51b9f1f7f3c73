/*
 * Shows the list of hot bookmarks kept in ShareMuchData.m_HotBookmarks. When that cache is empty
 * it first fetches the list through ShareMuchClient.get_hot_list, then fills the page in
 * showHotBookmark2. Tapping a row opens its videos, while a long click or the row's option button
 * opens an OptionWindow whose mode reflects the follow and like state. The chosen item is
 * remembered so that like-count events from EventManager can update it. Sharing from that menu
 * goes to Line directly, or to Facebook, where the items are stored and the share is completed in
 * onSessionStateChange if a session must be opened first.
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

import java.util.Arrays;
import java.util.List;

public class HotBookmarkActivity extends BaseActivity implements AdapterView.OnItemLongClickListener, ShareTo3rdPartyApp.IOnShare3rdPartyAppItemClickListener
{
	private static final String TAG = "HotBookmarkActivity";

	private CustomActionBar m_ActionBar;
	private ListView m_listview;
	private OptionWindow menu;

	View m_HeaderView;
	View m_FooterView;
	public HotBookmarkBaseAdapter m_HotBookmarkAdapter;

	private boolean requestShare = false;
	private boolean requestPublish = false;

	/**
	 * Only the back button is handled; it goes through onBackPressed so the page closes with
	 * RESULT_OK.
	 */
	private View.OnClickListener m_ActionBarClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.btn_back:
				onBackPressed();
				break;
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hot_bookmark);

		// Action Bar
		m_ActionBar = new CustomActionBar(this, getActionBar(), R.layout.actionbar_default_back);
		m_ActionBar.show(m_ActionBarClickListener);
		EventManager.register(m_ActionBar);
		EventManager.register(this);

		menu = new OptionWindow(this);
		menu.setShare3rdPartyAppItemClickListener(this);

		m_listview = (ListView) findViewById(R.id.hot_bookmark_list);
		m_listview.setOnItemLongClickListener(this);

		// Add header loading view
		m_HeaderView = ActivityCommon.addListViewHeaderLoading(this, m_listview);

		//set adapter
		m_HotBookmarkAdapter = new HotBookmarkBaseAdapter(this, R.layout.item_hot_bookmark, ShareMuchData.m_HotBookmarks);
		// The loading header is added before setAdapter, since older ListView versions reject
		// headers added after an adapter is set; showHotBookmark2 removes it once data is shown.
		m_listview.setAdapter(m_HotBookmarkAdapter);

		showHotBookmark();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs on every start, not only on creation, so returning from another page re-applies the
		// action-bar user icon.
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
		EventManager.unregister(m_ActionBar);
		EventManager.unregister(this);
	}

	@Override
	public void onBackPressed()
	{
		// Always reports RESULT_OK to the caller, including when the action bar's back button is
		// used.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected int getPageID()
	{
		return Pages.PAGE_HOT_BOOKMARK;
	}

	/**
	 * Fills the page once the cached list is available. The background shows the image of the
	 * first item with a non-empty imgUrl, or an empty URL if none has one. Row taps open
	 * VideoListActivity in normal mode for the tapped item, and the loading header is removed. The
	 * tap handler is set here rather than in onCreate, so rows cannot be opened before the data
	 * arrives.
	 */
	private void showHotBookmark2()
	{
		if(ShareMuchData.m_HotBookmarks!=null && ShareMuchData.m_HotBookmarks.size()>0) {
			String url = "";
			for(ListItem i:ShareMuchData.m_HotBookmarks) {
				if(i.imgUrl!=null&&!i.imgUrl.isEmpty()) {
					url = i.imgUrl;
					break;
				}
			}
			NetworkImageView image = (NetworkImageView)findViewById(R.id.hot_bookmark_bg);
			image.setImageUrl(url, UfiVolley.getImageLoader());
		}

		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
				ListItem item = (ListItem) parent.getAdapter().getItem(position);
				Intent videoIntent = new Intent(HotBookmarkActivity.this, VideoListActivity.class);
				videoIntent.putExtra("ListMode", "normal");
				videoIntent.putExtra("ListItem", item);
				HotBookmarkActivity.this.startActivityForResult(videoIntent, REQUEST_NEXT_PAGE);
			}
		});

		m_listview.removeHeaderView(m_HeaderView);
	}

	/**
	 * Uses the cached list when it has items, otherwise requests it. On success the cache update
	 * and display run on the UI thread. On failure showToast reports the response and
	 * showHotBookmark2 is never reached, so the loading header stays.
	 */
	private void showHotBookmark()
	{
		if(ShareMuchData.m_HotBookmarks==null || ShareMuchData.m_HotBookmarks.size()<=0)
		{
			ShareMuchClient.get_hot_list(ListItem.ITEM_TYPE_BOOKMARK, null, new IHttpPostListener() {
				@Override
				public void onResponse(final String json) {

					Debug.d(TAG, "get_hot_list:" + json);
					final ListItemResponse res = ResponseParser.parseListItemResponse(json);
					if (res.isSuccess()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ShareMuchData.updateHotBookmark(res.listItem);
								showHotBookmark2();
							}
						});
					}else{
						showToast(res);
					}
				}
			});
		}else{
			showHotBookmark2();
		}
	}

	@Override
	protected boolean isFacebookEnabled()
	{
		return true;
	}

	@Override
	protected void onSessionStateChange(Session session, SessionState state, Exception exception)
	{
		// only when there is session to do next
		if (session != null && session.isOpened())
		{
			List<String> permissions = session.getPermissions();
			List<String> subset = Arrays.asList("publish_actions");

			if (requestShare)
			{
				ShareTo3rdPartyApp.shareToFacebook(this, m_UiLifecycleHelper, m_shareParentItem, m_shareSelectedItem);
				m_shareParentItem = null;
				m_shareSelectedItem = null;
				requestShare = false;
				requestPublish = false;
			}
		}
	}

	/**
	 * Handles MessageEvents posted through EventManager. ERROR_TOAST appends the event's
	 * error_code to the connect-error text. MSG_ID_UPDATE_LISTITEM_LIKE_COUNT applies to
	 * LongClickItem: "++" raises likeCount (5 becomes 6) and sets likeStatus to 1, "--" lowers it
	 * and sets 0, and any other state leaves it unchanged.
	 */
	public void onEventMainThread(MessageEvent event)
	{
		Debug.d("EventBus", "Receive Msg: " + event.getMessage());
		int error_code;
		String error_string;

		switch (event.getMessage())
		{
		case MessageEvent.MSG_ID_CLOSE_POPUP_WINDOW:
			if (menu != null)
				menu.close();
			Debug.d(TAG,"MessageEvent.MSG_ID_CLOSE_POPUP_WINDOW");
			break;

		case MessageEvent.ERROR_TOAST:
			error_code = event.getData().getInt("error_code");
			error_string = getString(R.string.error_code_connect) + error_code;
			ActivityCommon.showAutoDismissMessage(this, error_string);
			break;

		case MessageEvent.MSG_ID_UPDATE_LISTITEM_LIKE_COUNT:
			String state =(String) event.getData().getCharSequence("state");
			if (state.equals("++"))
			{
				LongClickItem.likeCount++;
				LongClickItem.likeStatus=1;
				m_HotBookmarkAdapter.notifyDataSetChanged();
			}
			if (state.equals("--"))
			{
				LongClickItem.likeCount--;
				LongClickItem.likeStatus=0;
				m_HotBookmarkAdapter.notifyDataSetChanged();
			}
			break;
		}
	}

	/**
	 * The item whose menu was shown last, set by showMenu; like-count events update it.
	 */
	private ListItem LongClickItem;

	/**
	 * Chooses one of four menu modes from the follow status stored in ShareMuchData for the item's
	 * uid and from its likeStatus, where only 1 counts as liked. For example, a followed item with
	 * likeStatus 0 opens OtherBookmarkCanceFollowlLikeMode. The position indexes
	 * ShareMuchData.m_HotBookmarks directly.
	 */
	private void showMenu(int position)
	{
		ListItem item = ShareMuchData.m_HotBookmarks.get(position);
		menu.setLongClickItem(item);
		
		boolean status=ShareMuchData.getFollowStatus(item.uid);
		int likeStatus=item.likeStatus;
		Debug.d(TAG, "status=" + status + "likeStatus=" + likeStatus + "type=" + item.type);

		if (status && likeStatus == 1)
		{
			//follow  and like
			menu.show(OptionWindow.OtherBookmarkCancelFollowCancelLikeMode);
		}
		else if (status && likeStatus != 1)
		{
			//follow
			menu.show(OptionWindow.OtherBookmarkCanceFollowlLikeMode);
		}
		else if (!status && likeStatus == 1)
		{
			//like
			menu.show(OptionWindow.OtherBookmarkFollowCancelLikeMode);
		}
		else if (!status && likeStatus != 1)
		{
			//no follow and no like
			menu.show(OptionWindow.OtherBookmarkFollowLikeMode);
		}
		
		LongClickItem=item;
	}
	
	/**
	 * Caches a row's child views, so getView looks them up once per inflated row.
	 */
	private class Holder
	{
		NetworkImageView m_headImage;
		TextView m_title;
		TextView m_likes;
		TextView m_count;
		ImageView m_option;
	}

	/**
	 * Adapter over the hot bookmark list that reuses recycled rows through Holder.
	 */
	class HotBookmarkBaseAdapter extends ArrayAdapter<ListItem>{

		private int mLayoutResourceId;
		private LayoutInflater m_layoutInflater;

		public HotBookmarkBaseAdapter(Context context, int layoutResourceId, List<ListItem> objects){
			super(context, layoutResourceId, objects);
			m_layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mLayoutResourceId = layoutResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Holder holder = null;
			if(convertView == null){
				// Inflated without a parent; the holder is stored as the view's tag so recycled
				// rows skip the lookups.
				convertView = m_layoutInflater.inflate(mLayoutResourceId,null);
				holder = new Holder();
				holder.m_headImage = (NetworkImageView)convertView.findViewById(R.id.item_hot_bookmark_head_img);
				holder.m_title = (TextView)convertView.findViewById(R.id.item_hot_bookmark_title);
				holder.m_likes = (TextView)convertView.findViewById(R.id.item_hot_bookmark_likes);
				holder.m_count = (TextView)convertView.findViewById(R.id.item_hot_bookmark_count);
				holder.m_option = (ImageView)convertView.findViewById(R.id.item_hot_bookmark_option);

				convertView.setTag(holder);
			}else{
				holder = (Holder)convertView.getTag();
			}

			final ListItem data = (ListItem)getItem(position);
			if(data!=null){
				// The avatar is the owner's Facebook thumbnail derived from fbId, with a
				// placeholder while loading and a fallback on error; tapping it opens the owner's
				// profile.
				holder.m_headImage.setImageUrl(FbUtil.getUserThumbnail(data.fbId), UfiVolley.getImageLoader());
				holder.m_headImage.setErrorImageResId(R.drawable.avatar_nobody);
				holder.m_headImage.setDefaultImageResId(R.drawable.now_loading);
				holder.m_headImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// jump to profile activity
						Intent intent = new Intent(HotBookmarkActivity.this, UserInfoActivity.class);
						intent.putExtra("user_id", data.owner);
						HotBookmarkActivity.this.startActivityForResult(intent, REQUEST_NEXT_PAGE);
					}
				});

				holder.m_title.setText(data.title);
				// hotCount and likeCount are shown as plain decimal numbers, so 42 appears as
				// "42".
				holder.m_count.setText(String.format("%d", data.hotCount));
				holder.m_likes.setText(String.format("%d", data.likeCount));
			}

			// the option button carries the row position as its id
			holder.m_option.setId(position);
			holder.m_option.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The id is reassigned on every bind, so a recycled row reports its current
					// position rather than the one it was created for.
					int id = v.getId();
					showMenu(id);
				}
			});

			return convertView;
		}

	}

		@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		showMenu(position);
		// Consumed, so the item click does not also fire.
		return true;
	}

	/**
	 * Items waiting to be shared to Facebook; set in onShare2Faceook and cleared after a deferred
	 * share in onSessionStateChange.
	 */
	private ListItem m_shareParentItem;
	private ListItem m_shareSelectedItem;

	/**
	 * Records the share and keeps the items for a possibly deferred share, then shares now or
	 * after the session opens.
	 */
	@Override
	public void onShare2Faceook(ListItem parentItem, ListItem selectedItem)
	{
		SmartDeviceEx.saveShareBehavior(this, selectedItem);
		m_shareParentItem = parentItem;
		m_shareSelectedItem = selectedItem;
		checkFacebookPublishActionsPermission(this);
	}

	/**
	 * Line needs no session: the share link is generated with the "line" tag and sent with the
	 * item's title right away.
	 */
	@Override
	public void onShare2Line(ListItem parentItem, ListItem selectedItem)
	{
		SmartDeviceEx.saveShareBehavior(this, selectedItem);
		String strShareLink = ShareTo3rdPartyApp.generateShareTo3rdPartyAppLink(parentItem, selectedItem, "line");
		ShareTo3rdPartyApp.shareToLine(this, selectedItem.title, strShareLink);
	}

	private void checkFacebookPublishActionsPermission(Activity activity)
	{
		// Share right away when the session is open, otherwise open it and share from the session callback
		if (FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)
				&& Session.getActiveSession().isOpened())
		{
			List<String> permissions = Session.getActiveSession().getPermissions();
			List<String> asList = Arrays.asList("publish_actions");
			ShareTo3rdPartyApp.shareToFacebook(this, m_UiLifecycleHelper, m_shareParentItem, m_shareSelectedItem);
		}
		else
		{
			// The flag tells onSessionStateChange to share the stored items once the session
			// opens; openActiveSession is allowed to show the login UI.
			requestShare = true;
			requestPublish = false;
			Session.openActiveSession(activity, true, m_fb_callback);
		}
	}
}
