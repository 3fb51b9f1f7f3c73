/*
 * Checks home's follows and watch-later rows against the stub server. Follows are seeded by
 * posting add_follow as this device's user before the screen opens, and a finally block deletes
 * them so that a failure does not leave them behind for other tests. The follows test also checks
 * that ShareMuchData.getFollowStatus moves in step with the list, that a reused row view drawn for
 * a playlist opens no owner page, and that a long press is consumed. The watch-later test deletes
 * one video from the option menu and then waits for the server to drop it.
 */
package com.fenrotix.ufiselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J-11 my follows and watch later, in step with ShareMuchData. */
@RunWith(RobolectricTestRunner.class)
public class MyFollowsTest {
    @Before
    public void setUp() throws Exception {
        AppRun.host();
    }

    /** Home's follows row lists what the user follows; one opens its videos; unfollow takes it off the list and ShareMuchData. */
    @Test
    public void myFollowsListTheFollowedItemsAndUnfollowTakesOneOff() throws Exception {
        MyBookmarksTest.server("add_follow", "type", "1", "uid", "505");
        MyBookmarksTest.server("add_follow", "type", "2", "uid", "PLf9tTrailers2014");
        try {
            CategoryActivity home = AppRun.home();
            CategoryContentsTest.tapRow(home, "-3");
            CategoryItemListFragmentActivity screen = AppRun.open(home, CategoryItemListFragmentActivity.class);
            final ListView list = (ListView) screen.findViewById(R.id.fragment_myfollow_list);
            // containsAll tolerates other follows the server already holds.
            AppRun.waitFor("my follows", () -> CategoryContentsTest.titles(list).containsAll(Arrays.asList("Weekend baking", "Trailers of 2014")));
            // After the load, the cached follow status is already true for a followed bookmark.
            assertTrue(ShareMuchData.getFollowStatus("505"));

            int baking = CategoryContentsTest.position(list, "Weekend baking");
            // a row view that showed a bookmark's owner, drawn again for a playlist, opens no owner's page
            View row = list.getAdapter().getView(baking, null, list);
            // The baking row is passed back as convertView, so the playlist is drawn into a view
            // that last showed a bookmark.
            row = list.getAdapter().getView(CategoryContentsTest.position(list, "Trailers of 2014"), row, list);
            row.findViewById(R.id.item_user_type_head_img).performClick();
            // No started activity means tapping the head image did nothing for the playlist.
            assertNull(shadowOf(screen).getNextStartedActivity());
            // the long press is taken, so no item click follows it
            assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(baking, null, list), baking, baking));
            assertEquals(OptionWindowTest.labels(R.string.option_share, R.string.option_bookmark, R.string.option_cancel_follow), OptionWindowTest.menu());
            OptionWindowTest.choose(R.string.option_cancel_follow);
            AppRun.waitFor("the row gone", () -> !CategoryContentsTest.titles(list).contains("Weekend baking"));
            assertFalse(ShareMuchData.getFollowStatus("505"));
            // The unfollow must reach both the app's cache and the server's follow list.
            assertFalse(OptionWindowTest.follows().contains("505"));

            int trailers = CategoryContentsTest.position(list, "Trailers of 2014");
            // The playlist row opens a video list that shows the playlist's single video.
            list.performItemClick(list.getAdapter().getView(trailers, null, list), trailers, trailers);
            final VideoListActivity videos = AppRun.open(screen, VideoListActivity.class);
            AppRun.waitFor("its videos", () -> VideoListTest.videos(videos).equals(Arrays.asList("Space adventure official trailer")));
        } finally {
            // Both deletes run however far the test got, the first even after the unfollow above
            // already took 505 off.
            MyBookmarksTest.server("delete_follow", "type", "1", "uid", "505");
            MyBookmarksTest.server("delete_follow", "type", "2", "uid", "PLf9tTrailers2014");
        }
    }

    /** Home's watch-later row lists the videos kept for later; delete takes one off, on the server too. */
    @Test
    public void watchLaterListsTheVideosAndDeleteTakesOneOff() throws Exception {
        MyBookmarksTest.server("add_follow", "type", "5", "uid", "Gw4tY7uIo3P");
        MyBookmarksTest.server("add_follow", "type", "5", "uid", "Hs9dF3gJk1L");
        try {
            CategoryActivity home = AppRun.home();
            CategoryContentsTest.tapRow(home, "-4");
            final VideoListActivity later = AppRun.open(home, VideoListActivity.class);
            // containsAll tolerates other watch-later videos already on the server.
            AppRun.waitFor("watch later", () -> VideoListTest.videos(later).containsAll(
                    Arrays.asList("Platformer speedrun world record", "Top ten football goals of the season")));

            VideoListTest.row(later, 0, "Platformer speedrun world record").performLongClick();
            assertEquals(OptionWindowTest.labels(R.string.option_share, R.string.option_bookmark, R.string.option_delete), OptionWindowTest.menu());
            OptionWindowTest.choose(R.string.option_delete);
            // Checked without waiting, so the row must leave the list at once, before the server
            // has answered.
            assertFalse(VideoListTest.videos(later).contains("Platformer speedrun world record"));
            AppRun.waitFor("the server's list", () -> !OptionWindowTest.watchLater().contains("Gw4tY7uIo3P"));
            // Deleting one entry leaves the other on the server.
            assertTrue(OptionWindowTest.watchLater().contains("Hs9dF3gJk1L"));
        } finally {
            MyBookmarksTest.server("delete_follow", "type", "5", "uid", "Hs9dF3gJk1L");
        }
    }
}
