/*
 * Each fetch calls ShareMuchClient with a listener, parses the body with ResponseParser and, only
 * on success, changes the static lists through runOnMainThread; a failed response leaves them as
 * they were. Paged lists chain one request per page from inside the previous page's callback. The
 * unread count is polled by a Runnable that reposts itself on the main-thread Handler. initialize
 * must run before the hot-list callbacks, which broadcast through the stored context.
 */
package com.fenrotix.ufiselect;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.response.ListItemResponse;
import com.fenrotix.ufiselect.api.response.MailboxUnreadResponse;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;

import java.util.ArrayList;

/**
 * The app's shared data: hot lists, the user's follows and bookmarks, and the unread mail count.
 * Adapters are bound to the lists before their data arrives, so the lists are never replaced,
 * only changed in place, and only on the main thread.
 */
public class ShareMuchData
{
	private static final String TAG = "ShareMuchData";
	/**
	 * In milliseconds: one minute between unread-count requests.
	 */
	private static final int MAIL_COUNT_INTERVAL = 60 * 1000;

	public static final ArrayList<ListItem> m_HotBookmarks = new ArrayList<ListItem>();
	public static final ArrayList<ListItem> m_HotUsers = new ArrayList<ListItem>();
	public static final ArrayList<ListItem> m_MyFollow = new ArrayList<ListItem>();
	public static final ArrayList<ListItem> m_MyBookmark = new ArrayList<ListItem>();
	public static String m_CategoryFragmentURL;
	public static int m_CategoryFragmentCover;

	private static Context m_Context;
	private static int m_UnreadMailCount = 0;
	/**
	 * Bound to the main looper, so everything posted to it, the mail poll included, runs on the
	 * main thread.
	 */
	private static final Handler m_Handler = new Handler(Looper.getMainLooper());

	private static final Runnable m_UpdateMailCount = new Runnable()
	{
		@Override
		public void run()
		{
			getMailBoxUnreadCount();
			// The next run is scheduled right after the request is issued, whatever its outcome,
			// so the poll continues until stopUpdateMailCount removes it.
			m_Handler.postDelayed(this, MAIL_COUNT_INTERVAL);
		}
	};

	/**
	 * Runs before ShareMuchClient.initialize, so it sends no request.
	 */
	public static void initialize(Context context)
	{
		// Keeping the application context, not the caller's, means the static field holds no
		// activity.
		m_Context = context.getApplicationContext();
	}

	private static void runOnMainThread(Runnable r)
	{
		// On the main thread it runs at once, which keeps the steps of one callback in call order.
		// From another thread it is posted and runs later.
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			m_Handler.post(r);
	}

	////////////////////////////////////////////////////////////////////// hot lists
	/**
	 * CategoryActivity rebuilds its hot pages from these lists on the hot-list broadcast.
	 */
	public static void getHotBookmark()
	{
		getHotList(ListItem.ITEM_TYPE_BOOKMARK, m_HotBookmarks);
	}

	public static void getHotUser()
	{
		getHotList(ListItem.ITEM_TYPE_OWNER, m_HotUsers);
	}

	private static void getHotList(final int type, final ArrayList<ListItem> list)
	{
		ShareMuchClient.get_hot_list(type, null, new IHttpPostListener()
		{
			@Override
			public void onResponse(String response)
			{
				Debug.d(TAG, "get_hot_list(" + type + "):" + response);
				final ListItemResponse res = ResponseParser.parseListItemResponse(response);
				if (res.isSuccess())
				{
					runOnMainThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Cleared and refilled in place rather than replaced; the broadcast is
							// sent only after the list holds the new items.
							list.clear();
							list.addAll(res.listItem);
							m_Context.sendBroadcast(new Intent("com.fenrotix.ufiselect.gcm.update.hotlist"));
						}
					});
				}
			}
		});
	}

	/**
	 * Changes the list on the calling thread, unlike the methods that go through runOnMainThread,
	 * so call it on the main thread.
	 */
	public static void updateHotBookmark(ArrayList<ListItem> items)
	{
		m_HotBookmarks.clear();
		m_HotBookmarks.addAll(items);
	}

	public static void updateHotUser(ArrayList<ListItem> items)
	{
		m_HotUsers.clear();
		m_HotUsers.addAll(items);
	}

	////////////////////////////////////////////////////////////////////// follow
	/**
	 * Loads every page; a null or empty nextPage is the first page and clears the list. Event 1006
	 * follows the last page.
	 */
	public static void getMyFollow(final String nextPage)
	{
		ShareMuchClient.get_follow2(null, nextPage, new IHttpPostListener()
		{
			@Override
			public void onResponse(String response)
			{
				Debug.d(TAG, "get_follow2:" + response);
				final ListItemResponse res = ResponseParser.parseListItemResponse(response);
				// A failed page ends the chain: the pages added so far stay, and no refresh event
				// is posted.
				if (res.isSuccess())
				{
					runOnMainThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Example: getMyFollow(null) gets page 1, clears the list and adds its
							// items inline, then asks for res.nextPage. That non-empty token keeps
							// the existing items and appends page 2, and so on until
							// m_bHasNextPage is false.
							if (nextPage == null || nextPage.length() == 0)
								clearMyFollow();
							updateMyFollow(res.listItem);
							if (res.m_bHasNextPage)
								getMyFollow(res.nextPage);
							else
								EventManager.postMsgEvent(MessageEvent.MSG_ID_REFRESH_MY_FOLLOW);
						}
					});
				}
			}
		});
	}

	public static void clearMyFollow()
	{
		runOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_MyFollow.clear();
			}
		});
	}

	public static void updateMyFollow(final ArrayList<ListItem> items)
	{
		runOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_MyFollow.addAll(items);
			}
		});
	}

	public static void updateMyFollow(final ListItem item)
	{
		runOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_MyFollow.add(item);
			}
		});
	}

	public static void removeMyFollowItem(final ListItem item)
	{
		runOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Walks backwards so that removing index i does not shift the entries still to
				// check. Every entry with the item's uid is removed, duplicates included, and
				// TextUtils.equals counts two null uids as equal.
				for (int i = m_MyFollow.size() - 1; i >= 0; i--)
				{
					if (TextUtils.equals(m_MyFollow.get(i).uid, item.uid))
						m_MyFollow.remove(i);
				}
			}
		});
	}

	public static boolean getFollowStatus(String uid)
	{
		// Reads the list without posting, so it sees only changes already applied on the main
		// thread.
		for (ListItem i : m_MyFollow)
		{
			if (TextUtils.equals(i.uid, uid))
				return true;
		}
		return false;
	}

	/**
	 * The first followed item with an image, or "" when none has one.
	 */
	public static String getMyFollowImage()
	{
		for (ListItem i : m_MyFollow)
		{
			if (i.imgUrl != null && !i.imgUrl.isEmpty())
				return i.imgUrl;
		}
		return "";
	}

	////////////////////////////////////////////////////////////////////// bookmark
	public static void getMyBookmark()
	{
		// A null page token makes the first response clear the list before adding.
		getMyBookmark(null);
	}

	private static void getMyBookmark(final String nextPage)
	{
		ShareMuchClient.get_bookmark_list2(null, null, nextPage, new IHttpPostListener()
		{
			@Override
			public void onResponse(String response)
			{
				Debug.d(TAG, "get_bookmark_list2:" + response);
				final ListItemResponse res = ResponseParser.parseListItemResponse(response);
				if (res.isSuccess())
				{
					runOnMainThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (nextPage == null || nextPage.length() == 0)
								clearMyBookmark();
							updateMyBookmark(res.listItem);
							// Unlike the follow chain, the last bookmark page posts no event.
							if (res.m_bHasNextPage)
								getMyBookmark(res.nextPage);
						}
					});
				}
			}
		});
	}

	public static void clearMyBookmark()
	{
		runOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_MyBookmark.clear();
			}
		});
	}

	public static void updateMyBookmark(final ArrayList<ListItem> items)
	{
		runOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_MyBookmark.addAll(items);
			}
		});
	}

	////////////////////////////////////////////////////////////////////// unread mail
	/**
	 * Asks now and then every MAIL_COUNT_INTERVAL. Repeated calls restart the one poll.
	 */
	public static void startUpdateMailCount()
	{
		// Removing first keeps a single repeating runnable. The first request then goes out on the
		// next pass of the main loop instead of after a full interval.
		m_Handler.removeCallbacks(m_UpdateMailCount);
		m_Handler.post(m_UpdateMailCount);
	}

	public static void stopUpdateMailCount()
	{
		// Only removes the pending next run; a request already sent can still update the count.
		m_Handler.removeCallbacks(m_UpdateMailCount);
	}

	public static void getMailBoxUnreadCount()
	{
		ShareMuchClient.get_mailbox_unread_count(new IHttpPostListener()
		{
			@Override
			public void onResponse(String response)
			{
				Debug.d(TAG, "get_mailbox_unread_count:" + response);
				MailboxUnreadResponse res = ResponseParser.parseMailboxUnread(response);
				// A failed response keeps the last count and posts no event.
				if (res.isSuccess())
					updateUnreadMailCount(res.count);
			}
		});
	}

	/**
	 * Stores the count and posts 4001, on which the action bar and the user page redraw their
	 * badges.
	 */
	public static void updateUnreadMailCount(int count)
	{
		m_UnreadMailCount = count;
		// Posted even when the count is unchanged.
		EventManager.postMsgEvent(MessageEvent.MSG_ID_UPDATE_COUNT);
	}

	public static int getUnreadMailCount()
	{
		return m_UnreadMailCount;
	}
}
