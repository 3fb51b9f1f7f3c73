/*
 * Drives the my-bookmarks screens under Robolectric against the stub server. Helpers post form
 * requests as this device's user to create and read bookmarks, then open home's bookmark row and
 * read the ExpandableListView adapter directly instead of the drawn views. The first test checks
 * folder grouping, a paged reload while the list is on screen, and opening a bookmark in
 * my-bookmark mode. The second adds one bookmark's videos to another through the option menu and
 * BookmarkSelectActivity, then makes a new bookmark after a failed first try.
 * ShareMuchServer.pageSize is static, so tearDown restores it after every test.
 */
package com.fenrotix.ufiselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.stubserver.ShareMuchServer;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.eventbus.EventManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J-06 my bookmarks, J-08 adding items to a bookmark. */
@RunWith(RobolectricTestRunner.class)
public class MyBookmarksTest {
    @Before
    public void setUp() throws Exception {
        AppRun.host();
    }

    @After
    public void tearDown() {
        // The reload step sets this static to 1; putting it back keeps later tests in the same JVM
        // from paging one bookmark at a time.
        ShareMuchServer.pageSize = 10;
    }

    /** One form POST to the server as this device (its user). */
    static JSONObject server(String script, String... form) throws Exception {
        // Every server helper goes through here, so requests carry whatever device id
        // SmartDeviceEx holds at call time; the result is the server's JSON reply.
        return AppRun.device(SmartDeviceEx.getInstance().mDeviceID, script, form);
    }

    /** A bookmark of this device's user, made on the server; info holds more bookmarkInfo fields. Returns its id. */
    static String bookmark(String title, String info, String... videos) throws Exception {
        // info must parse to a JSON object, or the cast fails; "{}" gives a bookmark with only the
        // title and the items added below.
        JSONObject json = (JSONObject) net.minidev.json.JSONValue.parse(info);
        json.put("title", title);
        JSONArray list = new JSONArray();
        // Each video becomes an item of uid and type 5 in argument order, so storedVideos reads
        // them back in the same order; no videos gives an empty listItem.
        for (String video : videos) {
            JSONObject item = new JSONObject();
            item.put("uid", video);
            item.put("type", 5);
            list.add(item);
        }
        json.put("listItem", list);
        return (String) server("add_bookmark", "bookmarkInfo", json.toJSONString()).get("bookmarkId");
    }

    /** The server's bookmark (bookmarkInfo), or null when it is gone. */
    static JSONObject stored(String id) throws Exception {
        // A reply without bookmarkInfo gives null, which the delete test polls for.
        return (JSONObject) server("get_bookmark", "bookmarkId", id).get("bookmarkInfo");
    }

    /** The video uids the server holds in a bookmark, in order. */
    static List<String> storedVideos(String id) throws Exception {
        List<String> uids = new ArrayList<String>();
        // Throws NullPointerException when the bookmark is gone, since stored then returns null.
        for (Object o : (JSONArray) stored(id).get("listItem"))
            uids.add((String) ((JSONObject) o).get("uid"));
        return uids;
    }

    static String unique(String title) {
        // "Jazz" becomes "Jazz " plus nanoTime in hex, so rows are matched to this run's bookmarks
        // and not to older ones left on the same server.
        return title + " " + Long.toHexString(System.nanoTime());
    }

    /** Home's "my bookmarks" row: the category screen on the my-bookmark fragment. */
    static CategoryItemListFragmentActivity myBookmarks(CategoryActivity home) throws Exception {
        CategoryContentsTest.tapRow(home, "-1");
        return AppRun.open(home, CategoryItemListFragmentActivity.class);
    }

    static ExpandableListView list(Activity screen) {
        // Can be null before the fragment has inflated its layout, which is why waitForRow checks
        // it first.
        return (ExpandableListView) screen.findViewById(R.id.fragment_mybookmark_list);
    }

    /** The titles of the bookmarks listed under a folder. */
    static List<String> folder(Activity screen, String folder) {
        // Groups are matched by equals against the folder label, so an unknown label yields an
        // empty list, and every group with that label contributes.
        ExpandableListAdapter adapter = list(screen).getExpandableListAdapter();
        List<String> titles = new ArrayList<String>();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            if (folder.equals(adapter.getGroup(g)))
                for (int c = 0; c < adapter.getChildrenCount(g); c++)
                    titles.add(((ListItem) adapter.getChild(g, c)).title);
        return titles;
    }

    /** The row of a bookmark as the list draws it, or null when it is not listed. */
    static View row(Activity screen, String title) {
        // Only child rows are searched, in group then child order, and the first title match wins.
        ExpandableListView list = list(screen);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                if (title.equals(((ListItem) adapter.getChild(g, c)).title))
                    return adapter.getChildView(g, c, false, null, list);
        return null;
    }

    static void waitForRow(final Activity screen, final String title) throws Exception {
        // The checks short-circuit in order, so the adapter is never asked for on a null view and
        // row never runs on a null adapter.
        AppRun.waitFor(title, () -> list(screen) != null && list(screen).getExpandableListAdapter() != null && row(screen, title) != null);
    }

    static String count(Activity screen, String title) {
        // Throws NullPointerException when the title is not listed; the shown count is compared as
        // text, such as "0" or "2".
        return ((TextView) row(screen, title).findViewById(R.id.item_user_bookmark_follows)).getText().toString();
    }

    /** J-06: bookmarks grouped by folder, those without one under the undefined folder; one opens in my-bookmark mode. */
    @Test
    public void myBookmarksAreGroupedByFolderAndOpenInMyBookmarkMode() throws Exception {
        String jazz = unique("Jazz");
        String misc = unique("Misc");
        // Filed under the Music folder with one video, which the click at the end of the test
        // opens.
        bookmark(jazz, "{\"folder\":\"Music\",\"category\":1}", "Lc5mZ2yHq7K");
        // With no folder field, this one must land under the undefined-folder group.
        bookmark(misc, "{}");
        CategoryActivity home = AppRun.home();
        CategoryItemListFragmentActivity screen = myBookmarks(home);
        waitForRow(screen, misc);
        assertTrue(folder(screen, "Music").contains(jazz));
        // The group label is read from resources, so the check follows the app's own string.
        assertTrue(folder(screen, screen.getString(R.string.user_bookmark_undefined_folder)).contains(misc));
        // a reload a page at a time while the list shows: the list is told of each page, so a layout between pages finds no stale rows
        final String late = unique("Late");
        bookmark(late, "{}");
        // A page size of 1 makes the reload fetch one bookmark per request, so there are several
        // pages and layouts in between.
        ShareMuchServer.pageSize = 1;
        EventManager.postMsgEvent(1007);
        // Each poll asserts that the ListView's count equals its adapter's, so any moment where
        // the adapter changed without the list being told fails at once; polling ends when the new
        // row appears.
        AppRun.waitFor("the reload", () -> { assertEquals(list(screen).getAdapter().getCount(), list(screen).getCount()); return row(screen, late) != null; });

        row(screen, jazz).performClick();
        final VideoListActivity videos = AppRun.open(screen, VideoListActivity.class);
        assertEquals(VideoListActivity.LIST_MODE_VIDEO_MYBOOKMARK, videos.getIntent().getStringExtra("ListMode"));
        // The only video in the jazz bookmark is expected to show under the stub server's title
        // for that uid.
        AppRun.waitFor("the bookmark's videos", () -> VideoListTest.videos(videos).equals(Arrays.asList("Open air concert highlights")));
    }

    /** J-08: the option menu's "add to bookmark" adds a bookmark's videos to another one, whose count follows, or to a new one. */
    @Test
    public void addingToABookmarkUpdatesItsCountOrMakesANewOne() throws Exception {
        String from = unique("Piano picks");
        String to = unique("Evening mix");
        // The source holds two videos and the target none, so the target's count should go from
        // "0" to "2".
        bookmark(from, "{}", "Vd3kQ9xLm2A", "Tn7pR4sWb8E");
        String toId = bookmark(to, "{}");
        CategoryActivity home = AppRun.home();
        final CategoryItemListFragmentActivity screen = myBookmarks(home);
        waitForRow(screen, to);
        assertEquals("0", count(screen, to));

        row(screen, from).performLongClick();
        OptionWindowTest.choose(R.string.option_bookmark);
        final BookmarkSelectActivity select = AppRun.open(screen, BookmarkSelectActivity.class);
        final ExpandableListView choices = (ExpandableListView) select.findViewById(R.id.bookmark_select_list);
        // The list is taken as loaded once its footer views are gone.
        AppRun.waitFor("the bookmarks to pick from", () -> choices.getFooterViewsCount() == 0);
        ExpandableListAdapter adapter = choices.getExpandableListAdapter();
        // performItemClick needs the flat position, so the packed child position is converted; the
        // row, flat position and child id mirror a real tap.
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                if (to.equals(((ListItem) adapter.getChild(g, c)).title))
                    choices.performItemClick(adapter.getChildView(g, c, false, null, choices),
                            choices.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), adapter.getChildId(g, c));
        // The select screen finishing marks the add as done.
        AppRun.waitFor("the add", select::isFinishing);
        AppRun.back(select, screen);
        // The server keeps the added videos in the source's order.
        assertEquals(Arrays.asList("Vd3kQ9xLm2A", "Tn7pR4sWb8E"), storedVideos(toId));
        assertEquals("2", count(screen, to));

        // Snapshot of the uids ShareMuchData holds, so the new bookmark is the one uid missing
        // from it.
        final List<String> known = new ArrayList<String>();
        for (ListItem item : ShareMuchData.m_MyBookmark)
            known.add(item.uid);
        row(screen, from).performLongClick();
        OptionWindowTest.choose(R.string.option_bookmark);
        final BookmarkSelectActivity select2 = AppRun.open(screen, BookmarkSelectActivity.class);
        // a first try that fails (no connection) leaves the screen open for another try
        ShareMuchClient.switchTestServer();
        try {
            select2.findViewById(R.id.bookmark_select_new).performClick();
            AppRun.settle();
        } finally {
            ShareMuchClient.switchReleaseServer();
        }
        // After the failed try the select screen must still be open for the second tap.
        assertFalse(select2.isFinishing());
        select2.findViewById(R.id.bookmark_select_new).performClick();
        AppRun.waitFor("the new bookmark", () -> ShareMuchData.m_MyBookmark.size() > known.size());
        // Every bookmark not in the snapshot must hold both videos, in order.
        for (ListItem item : ShareMuchData.m_MyBookmark)
            if (!known.contains(item.uid))
                assertEquals(Arrays.asList("Vd3kQ9xLm2A", "Tn7pR4sWb8E"), storedVideos(item.uid));
    }
}
