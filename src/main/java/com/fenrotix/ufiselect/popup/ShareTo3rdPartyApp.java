/*
 * Offers a bottom popup for sharing a list item to Facebook or, when that app is installed, LINE,
 * and builds the share links used for it. A tap in the popup is passed to the caller's listener,
 * which is expected to call the static shareToFacebook or shareToLine. Both first ask
 * ShareMuchClient for a shortened link and fall back to the full link when that fails. Facebook
 * then gets a feed dialog or direct feed posts, and LINE gets an explicit send intent.
 */
package com.fenrotix.ufiselect.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.fenrotix.common.AndroidUtil;
import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.common.SmartDevice;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.R;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.response.ShortenerURLResponse;
import com.fenrotix.ufiselect.mediaplayer.MediaPlayerEventBus;
import com.fenrotix.ufiselect.mediaplayer.MediaPlayerService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ShareTo3rdPartyApp implements OnItemClickListener, OnClickListener
{
	/**
	 * Base URL of every link that generateShareTo3rdPartyAppLink builds.
	 */
	public static final String SHARE_MUCH_SCHEME = "sharemuch://app.example/sharemuch/";
	public static final String SHARE_MUCH_SHARE = "https://app.example/sharemuch/";
	
	/**
	 * The popup's rows, in the order onItemClick relies on: index 0 is always Facebook, and index
	 * 1 is LINE if it exists.
	 */
	String[] m_adapterData;
	
	private LayoutInflater m_LayoutInflater;
	
	private Activity m_Activity;
	private PopupWindow m_PopupWindow;
	private IOnShare3rdPartyAppItemClickListener m_IOnShare3rdPartyAppItemClickListener;
	private ListItem m_shareParentItem, m_shareSelectedItem;
	
	private ShareAppListAdapter m_ShareAppListAdapter;

	private View contentView;
	
	/**
	 * LINE is listed only when its package is installed, so the list has one or two rows.
	 */
	public ShareTo3rdPartyApp(Activity activity, ListItem parent, ListItem item, IOnShare3rdPartyAppItemClickListener listener) 
	{
		m_Activity = activity;
		m_shareParentItem = parent;
		m_shareSelectedItem = item;
		m_IOnShare3rdPartyAppItemClickListener = listener;
		
		m_LayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (AndroidUtil.checkPackageInstall(m_Activity, LINE_PACKAGE_NAME)) {
			m_adapterData = new String[]{"Facebook", "LINE"};
		} else {
			m_adapterData = new String[]{"Facebook"};
		}
		
		// The adapter is created with no items of its own; getCount and getView read m_adapterData
		// directly.
		m_ShareAppListAdapter = new ShareAppListAdapter(activity, R.layout.item_option);
	}

	// LINEのクラス
	public static final String LINE_PACKAGE_NAME = "jp.naver.line.android";
	/**
	 * Target activity of the explicit intent in shareLinkToLine.
	 */
	public static final String LINE_CLASS_NAME = "jp.naver.line.android.activity.selectchat.SelectChatActivity";

	// LINE
	public static void shareToLine(final Context context,final String title, String shareLink) {
		// The response arrives through IHttpPostListener. On success the shortened URL is sent; on
		// any other result the full shareLink is sent.
		ShareMuchClient.get_shortener_url(shareLink,new IHttpPostListener(){
			@Override
			public void onResponse(String response) {
				ShortenerURLResponse res = ResponseParser.parseShortenerURL(response);
				if (res.isSuccess())
				{
					Debug.d("getShortenerURL", "ShortenerURL = " + res.shortenerUrl);
					shareLinkToLine(context, title, res.shortenerUrl);
				}
				else
				{
					shareLinkToLine(context, title, shareLink);
				}
			}
		});
	}
	
	/**
	 * Builds the full link with origin "facebook" and shortens it. The dialog step then runs
	 * through runOnUiThread, because it shows UI from the HTTP callback.
	 */
	public static void shareToFacebook(final Activity activity, final UiLifecycleHelper uiHelper, final ListItem parentItem, final ListItem selectedItem) {
		final String shareLink = generateShareTo3rdPartyAppLink(parentItem, selectedItem, "facebook");
		
		ShareMuchClient.get_shortener_url(shareLink,new IHttpPostListener(){
			@Override
			public void onResponse(String response) {
				activity.runOnUiThread(new Runnable()
				{
					public void run() 
					{
						ShortenerURLResponse res = ResponseParser.parseShortenerURL(response);
						if (res.isSuccess())
						{
							Debug.d("shareToFacebook getShortenerURL", "ShortenerURL = " + res.shortenerUrl);
							shareToFacebook(activity, uiHelper, parentItem, selectedItem, res.shortenerUrl);
						}
						else
						{
							shareToFacebook(activity, uiHelper, parentItem, selectedItem, shareLink);
						}
					}
				});
				
			}
		});
	}

	/**
	 * Returns a link whose path and id parameter depend on item.type. For a video, they also
	 * depend on the parent's type. Example: a playlist item with uid 42 gives SHARE_MUCH_SHARE +
	 * "playlist.php?playlistId=42&type=" + its type, then "&h=…" and the optional parameters. For
	 * a type not handled by the switch, the base stays empty and the result begins with "&h=".
	 */
	public static String generateShareTo3rdPartyAppLink(ListItem ParentItem, ListItem item, String source) 
	{
		String strShareLink = "";
		switch (item.type) {
		case ListItem.ITEM_TYPE_BOOKMARK:
			strShareLink = SHARE_MUCH_SHARE
					+ "bookmark_list.php?bookmarkId=" + item.uid + "&type="
					+ item.type;
			break;
		case ListItem.ITEM_TYPE_PLAYLIST:
			strShareLink = SHARE_MUCH_SHARE
					+ "playlist.php?playlistId=" + item.uid + "&type="
					+ item.type;
			break;
		case ListItem.ITEM_TYPE_OWNER:
			strShareLink = SHARE_MUCH_SHARE
					+ "owner.php?ownerId=" + item.uid + "&type=" + item.type;
			break;
		case ListItem.ITEM_TYPE_CHANNEL:
			strShareLink = SHARE_MUCH_SHARE
					+ "channel.php?uid=" + item.uid + "&type=" + item.type;
			break;
		// A video inside a bookmark or playlist carries that parent's id as well. With no parent,
		// or any other parent type, only uid and type are sent.
		case ListItem.ITEM_TYPE_VIDEO_YOUTUBE:
			if (ParentItem != null) {
				switch (ParentItem.type) {
				case ListItem.ITEM_TYPE_BOOKMARK:
					strShareLink = SHARE_MUCH_SHARE
							+ "play.php?uid=" + item.uid + "&bookmarkId="
							+ ParentItem.uid + "&type=" + item.type;
					break;
				case ListItem.ITEM_TYPE_PLAYLIST:
					strShareLink = SHARE_MUCH_SHARE
							+ "play.php?uid=" + item.uid+ "&playlistId="
							+ ParentItem.uid + "&type=" + item.type;
					break;
				default:
					strShareLink = SHARE_MUCH_SHARE
							+ "play.php?uid=" + item.uid + "&type=" + item.type;
					break;
				}
			}
			else
				strShareLink = SHARE_MUCH_SHARE
						+ "play.php?uid=" + item.uid + "&type=" + item.type;
			break;
		}
		
		// h is appended on every path, even when fbId is null or empty and is not itself appended.
		String h = String.valueOf(SmartDevice.calcHash("fb_" + item.fbId));
		strShareLink += "&h=" + h;
		
		if(item.fbId != null && !item.fbId.isEmpty())
			strShareLink = strShareLink + "&fbId" + "=" + item.fbId;
		
		if(item.imgUrl != null && !item.imgUrl.isEmpty())
			strShareLink = strShareLink + "&imgUrl" + "=" + Uri.encode(item.imgUrl);
	
		// The title, imgUrl and owner are URL-encoded. fbId, resuId and origin are appended as
		// they are. If encoding fails, the title is left out.
		if(item.title != null && !item.title.isEmpty())
		{
			try {
				strShareLink = strShareLink + "&title" + "=" + URLEncoder.encode(item.title, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
			
		if(item.owner != null && !item.owner.isEmpty())
			strShareLink = strShareLink + "&owner" + "=" + Uri.encode(item.owner);
		
		// resuId comes from SmartDeviceEx and is added only when that owner id is set.
		if (SmartDeviceEx.getOwnerId() != null && !SmartDeviceEx.getOwnerId().isEmpty())
			strShareLink = strShareLink + "&resuId" + "=" + SmartDeviceEx.getOwnerId();
		
		if (source != null && !source.isEmpty())
			strShareLink = strShareLink + "&origin" + "=" + source;
		
		return strShareLink;
	}

	/**
	 * Returns without doing anything if the title or the message is null or empty. The message is
	 * the link.
	 */
	public static void shareLinkToLine(Context context,
			String title, String message) {
		if (message == null || message.isEmpty() || title == null
				|| title.isEmpty())
			return;

		Intent intent = new Intent(Intent.ACTION_SEND);
		// Sent explicitly to LINE's chat-select activity. startActivity throws
		// ActivityNotFoundException if that activity is not present.
		intent.setClassName(LINE_PACKAGE_NAME, LINE_CLASS_NAME);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT,
				"Share by Sharemuch_" + title + ": " + message);
		context.startActivity(intent);
	}

	/**
	 * Shares the given link as a feed post with the item's title, image and a fixed description.
	 * If the SDK reports that the share dialog can be shown, a feed WebDialog is opened with the
	 * active session. Otherwise the same params are posted straight to the page feed and to
	 * "me/feed". Responses are not inspected.
	 */
	@SuppressWarnings("deprecation")
	public static void shareToFacebook(final Activity activity,
			final UiLifecycleHelper uiHelper, final ListItem parentItem, final ListItem selectedItem,
			String strShareLink) {

		// params is filled before the null checks below and is shared by the dialog and every feed
		// request.
		final Bundle params = new Bundle();
		params.putString("name", selectedItem.title);
		params.putString("description", "Shared by Sharemuch");
		params.putString("link", strShareLink);
		params.putString("picture", selectedItem.imgUrl);
		
		if (strShareLink != null && !strShareLink.isEmpty() && selectedItem != null)
		{
			if (FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) 
			{
				WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), params))
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {

	    			@Override
					public void onComplete(Bundle values, FacebookException error) 
	    			{
						// A completed dialog also posts params to the page feed. A cancel, or any
						// other error, posts nothing.
						if (error == null) 
	    				{
							Request requset = new Request(Session.getActiveSession(), "YOUR_FACEBOOK_PAGE_ID/feed", params, 
									HttpMethod.POST, new Request.Callback() {
								@Override
								public void onCompleted(Response response) {
									
								}
							});
							
							requset.executeAsync();
	    				}
						else if (error instanceof FacebookOperationCanceledException) 
	    				{
	    				}
	    			}
				}).build();
				
			    feedDialog.show();
			}
			else
			{
				Request requset = new Request(Session.getActiveSession(), "YOUR_FACEBOOK_PAGE_ID/feed", params, 
						HttpMethod.POST, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						
					}
				});
				
				requset.executeAsync();
				
				Request requset1 = new Request(Session.getActiveSession(), "me/feed", params, 
						HttpMethod.POST, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						
					}
				});
				
				requset1.executeAsync();
			}
		} 
	}

	/**
	 * Position 0 is Facebook and position 1 is LINE, matching the order of m_adapterData. The
	 * popup is dismissed after every tap, even when no listener is set.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (m_IOnShare3rdPartyAppItemClickListener != null) {
			switch (position) {
			case 0:// Facebook
				// The media player is switched to its mini display mode before the Facebook share
				// starts.
				MediaPlayerEventBus.setDisplayMode(MediaPlayerService.PLAYER_DISPLAY_MODE_MINI);
				m_IOnShare3rdPartyAppItemClickListener.onShare2Faceook(m_shareParentItem, m_shareSelectedItem);
				break;
			case 1:// Line
				m_IOnShare3rdPartyAppItemClickListener.onShare2Line(m_shareParentItem, m_shareSelectedItem);
				break;
			}
		}
		if (m_PopupWindow != null)
			m_PopupWindow.dismiss();
	}
	
	/**
	 * Each call inflates a new view and replaces m_PopupWindow, so close and onClick affect only
	 * the latest popup.
	 */
	public void show() 
	{
		// Using our custom layout
		contentView = m_LayoutInflater.inflate(R.layout.share_to_3rd_party_app, null);
		// A tap on the background or on the cancel button goes to onClick, which dismisses the
		// popup.
		contentView.setOnClickListener(this);
		
		ListView listView = (ListView) contentView.findViewById(R.id.share_to_3rd_party_app_listview);
		listView.setOnItemClickListener(this);
		listView.setAdapter(m_ShareAppListAdapter);

		Button cancel = (Button) contentView.findViewById(R.id.dialog_msg_btn_cancel);
		cancel.setOnClickListener(this);
		
		// Creating our PopupWindow
		m_PopupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// Making our PopupWindow focusable
		m_PopupWindow.setFocusable(true);
		// Focusable and outside-touchable, so the popup takes key input and sees touches outside
		// its bounds.
		m_PopupWindow.setOutsideTouchable(true);

		// Showing the popup at the bottom of the activity's root view
		m_PopupWindow.showAtLocation(m_Activity.getWindow().getDecorView().getRootView(), Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * Safe to call before show, unlike onClick, which assumes show has set m_PopupWindow.
	 */
	public void close() {
		if (m_PopupWindow != null) {
			m_PopupWindow.dismiss();
		}
	}

	@Override
	public void onClick(View v) 
	{
		m_PopupWindow.dismiss();
	}
	
	/**
	 * Implemented by the caller to carry out the chosen share with the item pair given to the
	 * constructor.
	 */
	public interface IOnShare3rdPartyAppItemClickListener
	{
		public void onShare2Faceook(final ListItem parentItem, final ListItem selectedItem);
		public void onShare2Line(final ListItem parentItem, final ListItem selectedItem);
	}
	
	/**
	 * Non-static inner adapter, so it can read the outer m_adapterData instead of holding its own
	 * items.
	 */
	public class ShareAppListAdapter extends ArrayAdapter<String>
	{
		public ShareAppListAdapter(Context context, int resource) {
			super(context, resource);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater m_Inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			ViewHolder holder;
			// A recycled row already holds its ViewHolder in its tag, so only new rows are
			// inflated and looked up.
			if (convertView == null) {
				convertView = m_Inflater.inflate(R.layout.item_option, parent, false);
				
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.report_type_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag(); 
			}
			
			holder.name.setText(m_adapterData[position]);
			return convertView;
		}
		
		@Override
		public int getCount() {
			return m_adapterData.length;
		}
		
		private class ViewHolder {
			TextView name;
		}
    }
}
