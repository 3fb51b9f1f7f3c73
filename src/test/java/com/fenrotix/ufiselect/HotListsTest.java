/*
 * Opens the hot bookmarks and hot users screens from home with startActivityForResult, as the
 * carousel pages do. Each test finds a row by its title with CategoryContentsTest's helpers and
 * checks the activity that a tap on part of the row starts. A separate test destroys a hot
 * bookmarks screen and then posts a bus message, checking that no toast appears.
 */
package com.fenrotix.ufiselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.fenrotix.ufiselect.eventbus.EventManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J-05 hot bookmarks and hot users, as home's carousel pages open them. */
@RunWith(RobolectricTestRunner.class)
public class HotListsTest {
    @Before
    public void setUp() throws Exception {
        AppRun.host();
    }

    @Test
    public void hotBookmarkOpensItsVideosAndItsOwner() throws Exception {
        CategoryActivity home = AppRun.home();
        home.startActivityForResult(new Intent(home.getApplicationContext(), HotBookmarkActivity.class), 1);
        HotBookmarkActivity hot = AppRun.open(home, HotBookmarkActivity.class);
        final ListView list = (ListView) hot.findViewById(R.id.hot_bookmark_list);
        // The list shows a header while it loads; no header views means the hot bookmarks have
        // arrived.
        AppRun.waitFor("the hot bookmarks", () -> list.getHeaderViewsCount() == 0);
        int speedrun = CategoryContentsTest.position(list, "Speedrun classics");

        // getView builds a fresh row for that position. Clicking its head image opens the owner's
        // page, user "2".
        list.getAdapter().getView(speedrun, null, list).findViewById(R.id.item_hot_bookmark_head_img).performClick();
        Intent owner = shadowOf(hot).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), owner.getComponent().getClassName());
        assertEquals("2", owner.getStringExtra("user_id"));

        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, speedrun, speedrun));   // taken: no item click follows
        EventManager.postMsgEvent(4);
        // The item click gets a fresh row view and the adapter's own id for the position.
        list.performItemClick(list.getAdapter().getView(speedrun, null, list), speedrun, list.getAdapter().getItemId(speedrun));
        final VideoListActivity videos = AppRun.open(hot, VideoListActivity.class);
        AppRun.waitFor("its videos", () -> VideoListTest.videos(videos).equals(Arrays.asList("Platformer speedrun world record")));
    }

    /** Once closed, the hot bookmarks screen hears no more events: a connection error shows no message from it. */
    @Test
    public void closedHotBookmarksHearNoEvents() throws Exception {
        // The screen runs through its whole lifecycle up to destroy before the message is posted.
        Robolectric.buildActivity(HotBookmarkActivity.class).setup().pause().stop().destroy();
        EventManager.postMsgEvent(9000);
        AppRun.settle();
        // The shown-toast count for the whole test must be zero.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void hotUserOpensTheUserPage() throws Exception {
        CategoryActivity home = AppRun.home();
        home.startActivityForResult(new Intent(home.getApplicationContext(), HotUserActivity.class), 1);
        HotUserActivity hot = AppRun.open(home, HotUserActivity.class);
        final GridView grid = (GridView) hot.findViewById(R.id.hot_user_grid);
        // The grid has no adapter until it is set, so both the adapter and the title are waited
        // for.
        AppRun.waitFor("the hot users", () -> grid.getAdapter() != null && CategoryContentsTest.titles(grid).contains("Bob Lin"));
        int bob = CategoryContentsTest.position(grid, "Bob Lin");

        // A tap on Bob Lin's cell opens user "2"'s page.
        grid.performItemClick(grid.getAdapter().getView(bob, null, grid), bob, grid.getAdapter().getItemId(bob));
        Intent page = shadowOf(hot).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("2", page.getStringExtra("user_id"));
    }
}
