/*
 * Robolectric tests of a user's bookmark tree, follow list and friend grids, and of recommending
 * an item to a friend. The tests build another user's data through AppRun.device calls. They
 * shrink ShareMuchServer.pageSize so the lists load over several pages, then check rows by drawing
 * adapter views directly. pageSize and the query order setting are static or persisted, so
 * tearDown puts them back after every test. Helpers from UserInfoTest and CategoryContentsTest are
 * reused.
 */
package com.fenrotix.ufiselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.stubserver.ShareMuchServer;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.eventbus.EventManager;

import java.util.Arrays;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

/** J-13: a user's bookmarks, follows and friends, and recommending a video to a friend. */
@RunWith(RobolectricTestRunner.class)
public class UserListsTest {
    private String m_Me;

    @Before
    public void setUp() throws Exception {
        AppRun.host();
        m_Me = AppRun.register();
    }

    @After
    public void tearDown() {
        // Restores a page size of 10 and an empty order setting, so the next test sees neither
        // change.
        ShareMuchServer.pageSize = 10;
        SmartDeviceEx.updateClientApiQueryOrderConfig(RuntimeEnvironment.getApplication(), "");
    }

    /** The names a friends grid shows. */
    static String names(UserFriendsActivity friends, int grid) {
        GridView view = (GridView) friends.findViewById(grid);
        // Each title is followed by a semicolon, so one friend reads "name;" and an empty grid
        // reads "".
        String names = "";
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            names += ((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.user_friend_title)).getText() + ";";
        return names;
    }

    /** The ListItem the activity last opened VideoListActivity with, after checking the list mode. */
    static ListItem opened(Activity from, String mode) {
        // Takes the intent off the queue, so a second call sees the next started activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(mode, intent.getStringExtra("ListMode"));
        return intent.getParcelableExtra("ListItem");
    }

    static UserBookmarkActivity bookmarks(String userId, String name) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserBookmarkActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("user_name", name);
        UserBookmarkActivity bookmarks = Robolectric.buildActivity(UserBookmarkActivity.class, intent).setup().get();
        AppRun.settle();
        return bookmarks;
    }

    @Test
    public void aUsersBookmarksFollowsAndFriendsAndARecommendation() throws Exception {
        String[] b = UserInfoTest.otherUser();
        // The returned bookmarkId is kept to match the opened item later; the folder puts this
        // bookmark in a group of its own.
        String bookmark = (String) AppRun.device(b[0], "add_bookmark", "bookmarkInfo",
                "{\"title\":\"B's concerts\",\"privacy\":2,\"folder\":\"Music\"}").get("bookmarkId");
        AppRun.device(b[0], "add_bookmark", "bookmarkInfo", "{\"title\":\"B's talks\",\"privacy\":2}");
        AppRun.device(b[0], "add_bookmark", "bookmarkInfo", "{\"title\":\"B's games\",\"privacy\":2}");
        AppRun.device(b[0], "add_follow", "type", "1", "uid", "501");
        AppRun.device(b[0], "add_follow", "type", "1", "uid", "503");
        AppRun.device(b[0], "add_follow", "type", "1", "uid", "505");
        AppRun.device(b[0], "add_follow", "type", "2", "uid", "PLf9tTrailers2014");
        // Type 3 with my id makes B follow me, and the next line makes me follow B, so each user
        // shows up in both of the other's friend grids.
        AppRun.device(b[0], "add_follow", "type", "3", "uid", m_Me);
        AppRun.reply(l -> ShareMuchClient.add_follow(3, b[1], 0, l));
        ShareMuchServer.pageSize = 2;    // the lists page on
        UserInfoActivity page = UserInfoTest.page(b[1]);
        String name = "ShareMuch user " + b[1];

        page.findViewById(R.id.user_info_bookmarks).performClick();
        UserBookmarkActivity bookmarks = AppRun.next(page, UserBookmarkActivity.class);
        // The title is the user's name joined with " · Bookmarks".
        assertEquals(name + " · Bookmarks", ((TextView) bookmarks.findViewById(R.id.user_bookmark_title)).getText().toString());
        ExpandableListView tree = (ExpandableListView) bookmarks.findViewById(R.id.user_bookmark_list);
        assertEquals("Music", tree.getExpandableListAdapter().getGroup(0));
        // Group 0 is the Music folder, and group 1 holds the two bookmarks saved without a folder.
        assertEquals(2, tree.getExpandableListAdapter().getChildrenCount(1));
        row(bookmarks, "B's concerts").performClick();
        assertEquals(bookmark, opened(bookmarks, "normal").uid);
        // a reload (a follow made elsewhere) a page at a time: the list is told of each page, so a layout between pages finds no stale rows
        AppRun.device(b[0], "add_bookmark", "bookmarkInfo", "{\"title\":\"B's films\",\"privacy\":2}");
        // With a page size of 1, the reload arrives as four single-item pages.
        ShareMuchServer.pageSize = 1;
        EventManager.postMsgEvent(1006);
        // Every poll checks that the list's count matches its adapter, so a page the list was not
        // told about fails at once. The wait ends when there are two groups and three bookmarks
        // outside the folder.
        AppRun.waitFor("the reload", () -> { assertEquals(tree.getAdapter().getCount(), tree.getCount()); return tree.getExpandableListAdapter().getGroupCount() == 2 && tree.getExpandableListAdapter().getChildrenCount(1) == 3; });

        ShareMuchServer.pageSize = 2;
        UserInfoTest.withText(page.getWindow().getDecorView(), page.getString(R.string.layout2_user_info_follow_list)).performClick();
        // Built by hand up to resume and not yet visible, so no layout runs before the extra
        // getView calls below.
        ActivityController<UserFollowActivity> opening = Robolectric.buildActivity(UserFollowActivity.class, shadowOf(page).getNextStartedActivity()).create().start().resume();
        UserFollowActivity follows = opening.get();
        final ListView list = (ListView) follows.findViewById(R.id.user_follow_list);
        AppRun.waitFor("the first page", () -> list.getAdapter() != null);   // not shown yet, so no layout asks for the next
        // the last row drawn again while the next page is on its way asks for that page once
        list.getAdapter().getView(1, null, list);
        list.getAdapter().getView(1, null, list);
        opening.visible();
        AppRun.settle();
        // Before any sort change, the titles come back in ascending order; the desc choice below
        // reverses them.
        assertEquals(Arrays.asList("Relaxing piano", "Speedrun classics", "Trailers of 2014", "Weekend baking"), CategoryContentsTest.titles(list));
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));   // the long press is taken: no item click follows
        EventManager.postMsgEvent(4);
        shadowOf(list).performItemClick(0);
        // The first row opens VideoListActivity in normal mode for the follow with uid 501.
        assertEquals("501", opened(follows, "normal").uid);
        // a row view that showed a bookmark's owner, drawn again for a playlist, opens no owner's page
        View row = list.getAdapter().getView(CategoryContentsTest.position(list, "Trailers of 2014"), list.getAdapter().getView(0, null, list), list);
        Intent before = shadowOf(follows).peekNextStartedActivity();
        row.findViewById(R.id.item_user_type_head_img).performClick();
        // assertSame on the peeked intent shows the head click queued no new activity.
        assertSame(before, shadowOf(follows).peekNextStartedActivity());
        // a new order from the sort screen reloads the follows from the first page
        follows.findViewById(R.id.scroll_left).findViewById(R.id.scroll_setup).performClick();
        SettingSortActivity sort = AppRun.open(follows, SettingSortActivity.class);
        sort.findViewById(R.id.setting_sort_title_desc).performClick();
        sort.onBackPressed();
        // After the desc choice and back, the follows reload from the first page in descending
        // title order.
        AppRun.back(sort, follows);
        assertEquals(Arrays.asList("Weekend baking", "Trailers of 2014", "Speedrun classics", "Relaxing piano"), CategoryContentsTest.titles(list));

        page.findViewById(R.id.user_info_follows).performClick();
        UserFriendsActivity friends = AppRun.next(page, UserFriendsActivity.class);
        // Both grids hold only me, from the two type 3 follows.
        assertEquals("ShareMuch user " + m_Me + ";", names(friends, R.id.user_friends_follows_grid));
        assertEquals("ShareMuch user " + m_Me + ";", names(friends, R.id.user_friends_followed_grid));
        // The Facebook entry is hidden on another user's friends screen.
        assertEquals(View.GONE, friends.findViewById(R.id.user_friends_facebook).getVisibility());
        shadowOf((GridView) friends.findViewById(R.id.user_friends_followed_grid)).performItemClick(0);
        assertEquals(m_Me, AppRun.next(friends, UserInfoActivity.class).getIntent().getStringExtra("user_id"));

        // an item's option window opens my friends to pick the one to recommend it to
        ListItem video = new ListItem();
        video.uid = "Tn7pR4sWb8E";
        video.type = 5;
        video.title = "Piano basics lesson 1";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserFriendsActivity.class);
        // fromRecommend with an item turns the friends screen into a picker over this device's
        // follows, which is B alone.
        intent.putExtra("fromRecommend", true);
        intent.putExtra("item", video);
        UserFriendsActivity recommend = Robolectric.buildActivity(UserFriendsActivity.class, intent).setup().get();
        AppRun.settle();
        assertEquals(name + ";", names(recommend, R.id.user_friends_follows_grid));
        shadowOf((GridView) recommend.findViewById(R.id.user_friends_follows_grid)).performItemClick(0);
        AppRun.settle();
        // OK is tapped without typing, so the mail carries the default select text.
        AppRun.window(R.id.dialog_msg_btn_ok).performClick();
        AppRun.settle();
        assertTrue(recommend.isFinishing());
        // B's mailbox is read through B's device; the first mail must be the type 3 recommendation
        // for the video's uid.
        JSONObject mail = (JSONObject) ((JSONArray) AppRun.device(b[0], "get_mailbox2").get("mailItem")).get(0);
        assertEquals(3, mail.get("type"));
        assertEquals("Tn7pR4sWb8E", mail.get("uid"));
        assertEquals(recommend.getString(R.string.bookmark_select_default_text), mail.get("message"));

        // a hot bookmark's head is drawn red
        View hot = row(bookmarks("1", "Alice Chen"), "Relaxing piano").findViewById(R.id.item_user_bookmark_head_img);
        // 0xffff0000 is fully opaque red in ARGB.
        assertEquals(0xffff0000, ((ColorDrawable) hot.getBackground()).getColor());
    }

    @Test
    public void myOwnListsAreMine() throws Exception {
        // Adds a bookmark titled Mine as this device.
        AppRun.reply(l -> ShareMuchClient.add_to_bookmark("Vd3kQ9xLm2A", 5, null, "Mine", 0, l));
        UserBookmarkActivity bookmarks = bookmarks(m_Me, "whoever");
        // For my own id the title reads Me, ignoring the user_name extra.
        assertEquals("Me · Bookmarks", ((TextView) bookmarks.findViewById(R.id.user_bookmark_title)).getText().toString());
        row(bookmarks, "Mine").performClick();
        // My own bookmark opens in mybookmark mode, not normal.
        assertEquals("Mine", opened(bookmarks, "mybookmark").title);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserFriendsActivity.class);
        intent.putExtra("user_id", m_Me);
        intent.putExtra("user_name", "whoever");
        UserFriendsActivity friends = Robolectric.buildActivity(UserFriendsActivity.class, intent).setup().get();
        AppRun.settle();
        assertEquals("Me · Friends", ((TextView) friends.findViewById(R.id.user_friends_title)).getText().toString());
        // The Facebook entry shows only on my own friends screen.
        assertEquals(View.VISIBLE, friends.findViewById(R.id.user_friends_facebook).getVisibility());
    }

    /** The row the bookmark list draws for the bookmark with this title. */
    static View row(UserBookmarkActivity bookmarks, String title) {
        ExpandableListView tree = (ExpandableListView) bookmarks.findViewById(R.id.user_bookmark_list);
        android.widget.ExpandableListAdapter adapter = tree.getExpandableListAdapter();
        // Walks every group and child and draws the first child whose title matches with a fresh
        // view. An unknown title fails the test rather than returning null, unlike
        // UserInfoTest.row.
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                if (((ListItem) adapter.getChild(g, c)).title.equals(title))
                    return adapter.getChildView(g, c, false, null, tree);
        throw new AssertionError("no bookmark " + title);
    }
}
