/*
 * Exercises the home screen, CategoryActivity, reached the way the launcher reaches it. home()
 * marks the guide as seen, runs SplashActivity from the launch intent, waits until the splash
 * starts the next activity and takes that screen. The tests check the carousel pages and the
 * category rows against the server's own answers, capturing the intent each tap starts. They also
 * check that the menu key and the menu button open and close the menu popup. A further test counts
 * the behaviours the server recorded for this device in AppRun.server to see when stored
 * behaviours are uploaded and removed.
 */
package com.fenrotix.ufiselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.Behavior;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.provider.DbUtility;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J-03: the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The test application, taken again in every setUp.
     */
    private Application m_App;

    @Before
    public void setUp() throws Exception {
        AppRun.host();
        m_App = RuntimeEnvironment.getApplication();
    }

    /** Home as the app opens it: the splash (guide seen) registers, preloads, then starts it. */
    private CategoryActivity home() throws Exception {
        // With guide_viewed stored as true, the splash goes on without the guide; commit writes
        // synchronously, so the splash reads it.
        m_App.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("guide_viewed", true).commit();
        // The package manager's launch intent, so the splash starts as it does from the launcher.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                m_App.getPackageManager().getLaunchIntentForPackage(m_App.getPackageName())).setup().get();
        // The splash moves on asynchronously; peek does not consume the started intent, so
        // AppRun.next can still take it.
        AppRun.waitFor("the splash to move on", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return AppRun.next(splash, CategoryActivity.class);
    }

    @Test
    public void homeShowsTheFeedAndTheCategoriesAndEachOpensItsScreen() throws Exception {
        // A one-element array lets the lambda store the response.
        final String[] json = new String[1];
        ShareMuchClient.get_blinkfeed2("0", response -> json[0] = response);
        AppRun.waitFor("get_blinkfeed2", () -> json[0] != null);
        ArrayList<ListItem> feed = ResponseParser.parseListItemResponse(json[0]).listItem;

        final CategoryActivity home = home();
        // The feed is filled asynchronously, so the test waits until it is non-empty.
        AppRun.waitFor("the blink feed", () -> !home.m_vBlinkFeed.isEmpty());
        // the server's feed, then the hot bookmarks page (cover: the first hot bookmark) and the hot users page
        int n = home.m_vBlinkFeed.size();
        // Two pages are appended after the server's feed, hot bookmarks (type -2) and then hot
        // users (type -1). With a feed of 5, n is 7, hot bookmarks sit at 5 and hot users at 6.
        assertEquals(feed.size() + 2, n);
        assertEquals(feed.get(0).uid, home.m_vBlinkFeed.get(0).uid);
        ListItem hotBookmarks = home.m_vBlinkFeed.get(n - 2);
        assertEquals(-2, hotBookmarks.type);
        assertEquals(home.getString(R.string.hot_bookmark), hotBookmarks.title);
        assertEquals(ShareMuchData.m_HotBookmarks.get(0).imgUrl, hotBookmarks.imgUrl);
        assertEquals(-1, home.m_vBlinkFeed.get(n - 1).type);
        // category_drop holds one child per carousel page.
        assertEquals(n, ((LinearLayout) home.findViewById(R.id.category_drop)).getChildCount());
        ViewPager pager = home.m_ViewPager;
        // Each page view carries its ListItem as its tag, so the hot users page is found by its
        // item and must contain the hot_user_1 view.
        assertNotNull(pager.findViewWithTag(home.m_vBlinkFeed.get(n - 1)).findViewById(R.id.hot_user_1));

        // a tap on each kind of page
        Intent video = tapPage(home, 0);
        assertEquals(VideoListActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("normal", video.getStringExtra("ListMode"));
        ListItem item = video.getParcelableExtra("ListItem");
        assertEquals(feed.get(0).uid, item.uid);
        assertEquals(feed.get(0).type, item.type);
        assertEquals(HotBookmarkActivity.class.getName(), tapPage(home, n - 2).getComponent().getClassName());
        assertEquals(HotUserActivity.class.getName(), tapPage(home, n - 1).getComponent().getClassName());

        // the rows: my bookmarks, friends, follows, watch later, then the followed categories
        List<ListItem> rows = home.m_vNeedDisplayCategory;
        assertEquals(home.getString(R.string.my_bookmark), rows.get(0).title);
        assertEquals(home.getString(R.string.watch_later), rows.get(3).title);
        assertTrue(rows.size() > 4);
        // Rows after the fixed four are the followed categories, with type 7.
        assertEquals(7, rows.get(4).type);
        Intent bookmarks = tapRow(home, 0);
        assertEquals(CategoryItemListFragmentActivity.class.getName(), bookmarks.getComponent().getClassName());
        // The fixed rows open with special uids: "-1" for my bookmarks and "-3" for follows.
        assertEquals("-1", bookmarks.getStringExtra("uid"));
        Intent friends = tapRow(home, 1);
        assertEquals(UserFriendsActivity.class.getName(), friends.getComponent().getClassName());
        assertEquals(SmartDeviceEx.getOwnerId(), friends.getStringExtra("user_id"));
        assertEquals(SmartDeviceEx.getFbName(), friends.getStringExtra("user_name"));
        assertEquals("-3", tapRow(home, 2).getStringExtra("uid"));
        Intent later = tapRow(home, 3);
        assertEquals(VideoListActivity.class.getName(), later.getComponent().getClassName());
        assertEquals("-1", ((ListItem) later.getParcelableExtra("ListItem")).uid);   // the watch-later list
        Intent category = tapRow(home, 4);
        assertEquals(CategoryItemListFragmentActivity.class.getName(), category.getComponent().getClassName());
        assertEquals(rows.get(4).uid, category.getStringExtra("uid"));
    }

    /** Swipes, a page at a time, to feed page k and taps the page shown (down, up) as a finger would. */
    private static Intent tapPage(CategoryActivity home, int k) throws Exception {
        ViewPager pager = home.m_ViewPager;
        // The pager's index can run past the feed size, so it is reduced modulo the size. It steps
        // one page at a time and settles after each step so the next page gets built. For example,
        // with 7 pages, k = 5 and current item 9 (9 % 7 = 2), it stops at 12.
        while (pager.getCurrentItem() % home.m_vBlinkFeed.size() != k) {
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            AppRun.settle();
        }
        View page = null;
        // Pages kept off screen have other left edges; the one shown is the child whose left
        // equals the pager's scroll position.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                page = pager.getChildAt(i);
            }
        }
        // The tag must be the very ListItem at k, compared by identity.
        assertTrue(page.getTag() == home.m_vBlinkFeed.get(k));
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a short tap, not a long press.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // getNextStartedActivity consumes the intent, so each tap's intent is read exactly once.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertNotNull("page " + k + " opened nothing", intent);
        return intent;
    }

    private static Intent tapRow(CategoryActivity home, int position) {
        ListView list = (ListView) home.findViewById(R.id.category_listview);
        // The child index is the position minus the first visible position, so the row must be
        // visible.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertNotNull("row " + position + " opened nothing", intent);
        return intent;
    }

    @Test
    public void theMenuKeyOpensTheMenuAndItsButtonClosesIt() throws Exception {
        CategoryActivity home = home();
        // The menu key opens the popup; pressing it again must leave the popup showing, while the
        // action bar button toggles it.
        home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        PopupWindow menu = shadowOf(m_App).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        assertNotNull(menu.getContentView().findViewById(R.id.menu_setup));
        // the menu key only opens; the action bar's menu button toggles
        home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(menu.isShowing());
        home.getActionBar().getCustomView().findViewById(R.id.btn_menu).performClick();
        assertFalse(menu.isShowing());
        home.getActionBar().getCustomView().findViewById(R.id.btn_menu).performClick();
        // The latest popup is read again because reopening may show a different PopupWindow
        // instance.
        assertTrue(shadowOf(m_App).getLatestPopupWindow().isShowing());
    }

    @Test
    public void storedBehavioursAreRemovedOnlyAfterTheServerAcceptsThem() throws Exception {
        // Two stored behaviours, a bookmark share and a playlist share, wait in the local database
        // for upload.
        DbUtility.addBehavior(m_App, 1, 3, "b-kept", Behavior.BID_SHARE_BOOKMARK);
        DbUtility.addBehavior(m_App, 2, -1, "p-kept", Behavior.BID_SHARE_PLAYLIST);
        // The device id selects this device's behaviours from all the server holds.
        String deviceId = SmartDeviceEx.getInstance().mDeviceID;

        // the server does not answer (the app's own server switch): they stay stored
        int before = uploaded(deviceId).size();
        // The count is taken first so that only later uploads are compared.
        ShareMuchClient.switchTestServer();
        try {
            Robolectric.buildActivity(CategoryActivity.class, new Intent(m_App, CategoryActivity.class)).setup();
            AppRun.settle();
        } finally {
            // Restored in finally so later requests, and other tests, reach AppRun.server again.
            ShareMuchClient.switchReleaseServer();
        }
        // Both stored behaviours remain locally and the server received nothing new.
        assertEquals(2, DbUtility.getBehaviors(m_App).size());
        assertEquals(before, uploaded(deviceId).size());

        // the next start uploads them, with the last session's exit and use time, then removes them
        DbUtility.saveSetting(m_App, "launch_timestamp", "2015-06-01 10:00:00");
        DbUtility.saveSetting(m_App, "exit_timestamp", "2015-06-01 10:05:30");
        Robolectric.buildActivity(CategoryActivity.class, new Intent(m_App, CategoryActivity.class)).setup();
        // The stored list empties only after the upload is accepted, so its emptiness is the
        // signal to go on.
        AppRun.waitFor("add_behavior", () -> DbUtility.getBehaviors(m_App).isEmpty());
        // Only the uploads after the count taken earlier; each call to uploaded builds a new list.
        List<JSONObject> sent = uploaded(deviceId).subList(before, uploaded(deviceId).size());
        // Four in order: the two stored behaviours, then the exit with its timestamp, then the use
        // time.
        assertEquals(4, sent.size());
        assertEquals("b-kept", sent.get(0).get("uid"));
        assertEquals("p-kept", sent.get(1).get("uid"));
        assertEquals(Behavior.BID_EXIT_APP, ((Number) sent.get(2).get("bid")).intValue());
        assertEquals("2015-06-01 10:05:30", sent.get(2).get("timestamp"));
        assertEquals(Behavior.BID_USE_TIME, ((Number) sent.get(3).get("bid")).intValue());
        assertEquals(330, ((Number) sent.get(3).get("useTime")).intValue());
    }

    /** The behaviours the server holds from this device. */
    private static List<JSONObject> uploaded(String deviceId) {
        // The server's list is locked while it is iterated, so the loop does not overlap other
        // code that synchronizes on the same list.
        List<JSONObject> list = new ArrayList<JSONObject>();
        synchronized (AppRun.server.behaviors) {
            for (JSONObject behavior : AppRun.server.behaviors) {
                if (deviceId.equals(behavior.get("deviceId"))) {
                    list.add(behavior);
                }
            }
        }
        return list;
    }
}
