/*
 * On a revert-to-video-list media player event, reopens the page that playback began from, either
 * the video list or a history page. It acts only when the owning activity is the top activity of
 * the most recent running task and is not already such a page. isTop answers the first check
 * through the cached ActivityManager. The event's "playBundle" extra names the source class in
 * "activityFrom", and that class decides which Intent is built and started.
 */
package com.fenrotix.ufiselect;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.mediaplayer.MediaPlayerEventBus;

import java.util.List;

public class RunningTasksCheck
{
	private Activity m_activity;
	/**
	 * Looked up once in the constructor so that every isTop call reuses it.
	 */
	private ActivityManager m_activityManager;

	public RunningTasksCheck(Activity activity)
	{
		this.m_activity = activity;
		this.m_activityManager = (ActivityManager) this.m_activity.getSystemService(Context.ACTIVITY_SERVICE);
	}

	/**
	 * Only MP_EVENT_REVERT_VIDEOLIST is handled; any other event id leaves the switch without
	 * doing anything.
	 */
	public void onEventMainThread(MediaPlayerEventBus.MediaPlayerEvent event)
	{
		switch (event.getEventId())
		{
		case MediaPlayerEventBus.MP_EVENT_REVERT_VIDEOLIST:
			ComponentName curCN = this.m_activity.getComponentName();
			String curClassName = curCN.getClassName();

			// Unless this activity's class matches the task's top activity, the event is ignored.
			if (isTop(curClassName))
			{
				Bundle extras = event.getExtras();
				Bundle playBundle = extras.getBundle("playBundle");
				String activityFrom = playBundle.getString("activityFrom");

				Intent myIntent = null;
				// 已在影片列表頁，或在類型2/3的History頁時，不重新開啟
				if ((this.m_activity instanceof VideoListActivity) || ((this.m_activity instanceof HistoryActivity)
						&& (((HistoryActivity) this.m_activity).getActivityType() == HistoryActivity.TYPE_WATCH_HISTORY || ((HistoryActivity) this.m_activity).getActivityType() == HistoryActivity.TYPE_SEARCH)))
				{
					// Leaves the switch, so no Intent is started while already on a list-style
					// page.
					break;
				}

				if (VideoListActivity.class.getName().equals(activityFrom))
				{
					// 從VideoList page來的資訊
					String listMode = playBundle.getString("ListMode");
					ListItem leadListItem = (ListItem) playBundle.getParcelable("leadListItem");
					playBundle.getParcelableArrayList("list");

					myIntent = new Intent(this.m_activity, VideoListActivity.class);
					myIntent.putExtra("ListMode", listMode);
					myIntent.putExtra("ListItem", leadListItem);
				} else if (HistoryActivity.class.getName().equals(activityFrom))
				{
					// 從History page來的資訊
					int type = playBundle.getInt("type", -1);

					myIntent = new Intent(this.m_activity, HistoryActivity.class);
					myIntent.putExtra("type", type);
				}

				// An activityFrom that matches neither class leaves myIntent null, and nothing is
				// opened.
				if (myIntent != null)
				{
					m_activity.startActivityForResult(myIntent, BaseActivity.REQUEST_NEXT_PAGE);
				}
			}
			break;
		}
	}

	/**
	 * Only the first entry of up to 10 tasks is compared, by fully qualified class name. A null or
	 * empty list returns false.
	 */
	private boolean isTop(String curClassName)
	{
		boolean isTop = false;

		List<ActivityManager.RunningTaskInfo> taskInfoList = m_activityManager.getRunningTasks(10);
		if (taskInfoList != null && taskInfoList.size() > 0)
		{
			ActivityManager.RunningTaskInfo topTaskInfo = taskInfoList.get(0);
			if (topTaskInfo != null)
			{
				ComponentName topCN = topTaskInfo.topActivity;
				String topClassName = topCN.getClassName();
				if (topClassName.equals(curClassName))
				{
					isTop = true;
				}
			}
		}

		return isTop;
	}
}
