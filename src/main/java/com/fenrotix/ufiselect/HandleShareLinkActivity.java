/*
 * Accepts content shared into the app and routes it onward. Text shares that contain a YouTube
 * video, playlist or watch URL are parsed by toAddYoutubeShareData. That method either opens
 * BookmarkSelectActivity with the extracted id or posts the playlist to the server, whose reply
 * comes back through onResponse. Data-URI shares must contain the app's own share-link prefix. The
 * trimmed link is then passed as the "ShareFrom3rdPartyLink" extra to whichever entry activity
 * checkActivityExist finds running. The branches finish the activity once their work is handed
 * off, so it shows no screen of its own.
 */
package com.fenrotix.ufiselect;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.response.BaseResponse;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class HandleShareLinkActivity extends Activity implements IHttpPostListener {

	/**
	 * Prefixes for plain and TLS links. onStart accepts the text if any of the six appears
	 * anywhere in it, while toAddYoutubeShareData later requires the decoded URL to start with one
	 * of them.
	 */
	private final String YOUTUBE_SHARE_VIDEO_PATH = "http://youtu.be/";
	private final String YOUTUBE_SHARE_PLAYLIST_PATH = "http://www.youtube.com/playlist?list=";
	private final String YOUTUBE_SHARE_WATCH_PATH = "http://www.youtube.com/watch?";

	private final String YOUTUBE_SHARE_VIDEO_SSL_PATH = "https://youtu.be/";
	private final String YOUTUBE_SHARE_PLAYLIST_SSL_PATH = "https://www.youtube.com/playlist?list=";
	private final String YOUTUBE_SHARE_WATCH_SSL_PATH = "https://www.youtube.com/watch?";

	@Override
	protected void onStart() {
		super.onStart();

		Intent intent = getIntent();
		if (intent != null) {
			// Text shares (EXTRA_TEXT) take the YouTube route; anything else is treated as a link
			// opened through the intent's data URI.
			if (intent.hasExtra(Intent.EXTRA_TEXT)) {
				String content = intent.getStringExtra(Intent.EXTRA_TEXT);
				if (content.contains(YOUTUBE_SHARE_VIDEO_PATH) || content.contains(YOUTUBE_SHARE_PLAYLIST_PATH) || content.contains(YOUTUBE_SHARE_WATCH_PATH)
						|| content.contains(YOUTUBE_SHARE_VIDEO_SSL_PATH) || content.contains(YOUTUBE_SHARE_PLAYLIST_SSL_PATH) || content.contains(YOUTUBE_SHARE_WATCH_SSL_PATH)) {
					toAddYoutubeShareData(content);
				} else {
					ActivityCommon.ShowErrorToast(this, getString(R.string.error_code_import_bookmark));
					finish();
				}
			} else {

				// get the share url
				String url = intent.getDataString();
				// A missing or empty data string skips straight to finish() below without a
				// message.
				if (url != null && !url.isEmpty()) {
					try {
						// Decoding first means a percent-encoded copy of the prefix, such as one
						// nested in another link's query string, is still found by indexOf.
						url = URLDecoder.decode(url, "UTF-8");
						String ShareFrom3rdPartyLinkMatch = "sharemuch://app.sharehost.example/sharemuch/";
						int shareindex = url.indexOf(ShareFrom3rdPartyLinkMatch);
						Debug.d("HandleShareLinkActivity", "HandleShareLinkActivity shareindex=" + shareindex + ", url =" + url);
						if (shareindex >= 0) {
							url = url.substring(url.indexOf(ShareFrom3rdPartyLinkMatch));
						} else {
							url = null;
						}
						// After the cut the link always starts with the prefix when it was found,
						// so this test in practice rejects only links that lack it.
						if (url == null || url.isEmpty() || !url.startsWith(ShareFrom3rdPartyLinkMatch)) {
							Toast.makeText(getApplicationContext(), getString(R.string.share_link_unsupport), Toast.LENGTH_LONG).show();
							finish();
							return;
						}

						// reuse the main activity that is already running,
						// otherwise start from the splash activity
						boolean bSplashActivityExist = checkActivityExist(SplashActivity.class);
						boolean bCategoryActivityExist = checkActivityExist(CategoryActivity.class);
						boolean bUserGuideActivityExit = checkActivityExist(UserGuideActivity.class);

						// Splash is the default; another entry activity is reused only when it is
						// the sole one of the three found as a task base. If CategoryActivity runs
						// alone the link goes to it, but if it runs alongside SplashActivity the
						// splash screen is started.
						Class mainActivityClass = SplashActivity.class;
						if (bUserGuideActivityExit && !bSplashActivityExist && !bCategoryActivityExist) {
							mainActivityClass = UserGuideActivity.class;
						} else if (bCategoryActivityExist && !bSplashActivityExist && !bUserGuideActivityExit) {
							mainActivityClass = CategoryActivity.class;
						}
						Intent intentMain = new Intent();
						intentMain.setClass(this, mainActivityClass);

						// copy the share link
						Bundle bundle = new Bundle();
						bundle.putString("ShareFrom3rdPartyLink", url);
						intentMain.putExtras(bundle);

						// startup the main activity
						startActivity(intentMain);
					} catch (UnsupportedEncodingException | IllegalArgumentException e) {
						e.printStackTrace();
					}
				}

				finish();
			}
		}
	}

	@Override
	public void onResponse(String json) {
		final BaseResponse res = ResponseParser.parseResult(json);

		// Go back to main thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (res.isSuccess()) {
					EventManager.postMsgEvent(MessageEvent.MSG_ID_REFRESH_MY_BOOKMARK);
					Toast.makeText(getApplicationContext(), getString(R.string.share_link_success), Toast.LENGTH_LONG).show();
				} else {
					showToast(res);
				}

				finish();
			}
		});
	}

	/**
	 * Hands a single video id to BookmarkSelectActivity, flagged with OtherAppShare, and finishes
	 * this activity.
	 */
	private void addYoutubeVideoToBookmark(String uid) {
		Debug.d("addYoutubeVideoToBookmark", "uid=" + uid);
		Intent intent = new Intent(this, BookmarkSelectActivity.class);
		intent.putExtra("type", ListItem.ITEM_TYPE_VIDEO_YOUTUBE);
		intent.putExtra("uids", uid);
		intent.putExtra("OtherAppShare", true);
		startActivity(intent);
		finish();
	}

	/**
	 * Like addYoutubeVideoToBookmark but for a playlist; the text that preceded the URL goes in as
	 * the filter extra.
	 */
	private void addYoutubePlayListToBookmark(String title, String uid) {
		Debug.d("addYoutubePlayListToBookmark", "uid=" + uid);
		Intent intent = new Intent(this, BookmarkSelectActivity.class);
		intent.putExtra("type", ListItem.ITEM_TYPE_PLAYLIST);
		intent.putExtra("uids", uid);
		intent.putExtra("filter", title);
		intent.putExtra("OtherAppShare", true);
		startActivity(intent);
		finish();
	}

	private void showToast(BaseResponse result) {
		ActivityCommon.ShowErrorToast(this, result);
	}

	private void toAddYoutubeShareData(String content) {
		boolean sslShare = false;

		int splitIndex = content.indexOf("http://");
		if (splitIndex == -1) {
			splitIndex = content.indexOf("https://");
			sslShare = true;
		}
		String title = "";
		String url = content;
		if (splitIndex > 0) {
			title = content.substring(0, splitIndex - 1);
			url = content.substring(splitIndex);
		}
		Debug.d("toAddYoutubeShareData", "content=" + content + ", ssl=" + sslShare + ", splitIndex=" + splitIndex + "title=" + title + ",url=" + url);

		String uid = "";
		if (title != null && url != null && !url.isEmpty()) {
			try {
				url = URLDecoder.decode(url, "UTF-8");
				if (sslShare) {
					if (url.startsWith(YOUTUBE_SHARE_PLAYLIST_SSL_PATH)) {
						uid = url.substring(YOUTUBE_SHARE_PLAYLIST_SSL_PATH.length());
						addYoutubePlayListToBookmark(title, uid);
					} else if (url.startsWith(YOUTUBE_SHARE_WATCH_SSL_PATH)) {
						uid = url.substring(url.lastIndexOf("list=") + "list=".length());
						ShareMuchClient.add_playlist_to_bookmark(title, uid, this);
					} else if (url.startsWith(YOUTUBE_SHARE_VIDEO_SSL_PATH)) {
						String[] aArray = url.split("/");
						if (aArray.length > 0) {
							int index = aArray.length - 1;
							uid = aArray[index];
							addYoutubeVideoToBookmark(uid);
						}
						return;
					}
				} else {
					if (url.startsWith(YOUTUBE_SHARE_PLAYLIST_PATH)) {
						uid = url.substring(YOUTUBE_SHARE_PLAYLIST_PATH.length());
						addYoutubePlayListToBookmark(title, uid);
					} else if (url.startsWith(YOUTUBE_SHARE_WATCH_PATH)) {
						uid = url.substring(url.lastIndexOf("list=") + "list=".length());
						ShareMuchClient.add_playlist_to_bookmark(title, uid, this);
					} else if (url.startsWith(YOUTUBE_SHARE_VIDEO_PATH)) {
						String[] aArray = url.split("/");
						if (aArray.length > 0) {
							int index = aArray.length - 1;
							uid = aArray[index];
							addYoutubeVideoToBookmark(uid);
						}
						return;
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Reached after the playlist and watch branches, and when the decoded URL matches none
			// of the prefixes.
			finish();
		}
	}

	/**
	 * Reports whether an activity of this app is the base of a running task. Only each task's base
	 * activity is compared, so an instance sitting above another activity in a task is not
	 * counted. On newer Android releases getRunningTasks returns only the caller's own tasks.
	 */
	private boolean checkActivityExist(final Class<?> cls) {
		boolean bIsExist = false;
		Context context = this.getApplicationContext();
		Intent intent = new Intent(context, cls);
		ComponentName cmpName = intent.resolveActivity(context.getPackageManager());

		if (cmpName != null) { // 說明系統中存在這個activity
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(Integer.MAX_VALUE);
			for (ActivityManager.RunningTaskInfo taskInfo : taskInfoList) {
				if (taskInfo != null) {
					if (taskInfo.baseActivity.equals(cmpName)) { // 說明它已經啟動了
						bIsExist = true;
						break;
					}
				}
			}
		}
		return bIsExist;
	}
}
