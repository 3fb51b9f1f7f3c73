/*
 * Tests the list of a category's contents, which is reached by tapping a category row on home. The
 * static helpers tapRow, titles, position, toast, contents and waitForContents are shared with
 * other test classes; BookmarkEditTest, for example, reads toasts through toast. The tests cover
 * switching category through the horizontal bar and the grid, opening tag mode, paging, and the
 * sort screen's result. Two tests change shared state: the server's page size and the stored query
 * order. Each puts that state back in a finally block, so later tests start from the usual
 * settings.
 */
package com.fenrotix.ufiselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.stubserver.ShareMuchServer;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.widget.listview.HorizontalListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J-04 a category's contents, from home's category rows. */
@RunWith(RobolectricTestRunner.class)
public class CategoryContentsTest {
    @Before
    public void setUp() throws Exception {
        AppRun.host();
    }

    /** Taps the home row of the given category uid. */
    static void tapRow(CategoryActivity home, String uid) {
        // Builds each row with getView, passing a null convertView, and reads the uid from the
        // row's ViewHolder tag, so rows that are not on screen can be matched too. It clicks the
        // first match; when there is none it throws an AssertionError that names the uid.
        ListView list = (ListView) home.findViewById(R.id.category_listview);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (uid.equals(((CategoryListViewAdapter.ViewHolder) row.getTag()).uid)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + uid);
    }

    /** Titles of the items an adapter view shows (headers and footers left out). */
    static List<String> titles(AdapterView<?> list) {
        // Keeps only ListItem entries, in adapter order, so the loading row and any other non-item
        // entries are left out.
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof ListItem)
                titles.add(((ListItem) list.getAdapter().getItem(i)).title);
        return titles;
    }

    /**
     * Returns the adapter position of the first item with that title, which is the kind of
     * position performItemClick takes. When no item matches, the error lists all the titles
     * present.
     */
    static int position(AdapterView<?> list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof ListItem && title.equals(((ListItem) list.getAdapter().getItem(i)).title))
                return i;
        throw new AssertionError("no item " + title + " in " + titles(list));
    }

    /** The text of the newest toast (the app's toasts are a custom view). */
    static String toast() {
        // Reads the text view inside the newest toast; when no toast has been shown,
        // getLatestToast has nothing to give and the call fails.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.dialog_autodismisstext_text)).getText().toString();
    }

    static ListView contents(android.app.Activity screen) {
        // Returns null until the list's view exists, which is why waitForContents checks for null
        // before reading titles.
        return (ListView) screen.findViewById(R.id.fragment_activity_base_item_list_content);
    }

    static void waitForContents(final android.app.Activity screen, final String title) throws Exception {
        AppRun.waitFor(title, () -> contents(screen) != null && titles(contents(screen)).contains(title));
    }

    /** A category row lists its tags, bookmarks and playlists; the looping bar and the grid switch category; a tag opens tag mode. */
    @Test
    public void categoryRowShowsItsContentsAndTheBarGridAndTagsSwitchThem() throws Exception {
        CategoryActivity home = AppRun.home();
        tapRow(home, "1");
        CategoryItemListFragmentActivity screen = AppRun.open(home, CategoryItemListFragmentActivity.class);
        waitForContents(screen, "Relaxing piano");
        assertEquals(Arrays.asList("Live concerts", "Piano", "Concert nights", "Piano works", "Relaxing piano"), titles(contents(screen)));
        int works = position(contents(screen), "Piano works");   // a playlist: its long press is taken, so no item click follows
        // The listener must return true, meaning it consumed the long press.
        assertTrue(contents(screen).getOnItemLongClickListener().onItemLongClick(contents(screen), null, works, works));
        EventManager.postMsgEvent(4);

        HorizontalListView bar = (HorizontalListView) screen.findViewById(R.id.horizontal_list);
        int comedy = position(bar, "Comedy");
        bar.performItemClick(null, comedy, bar.getAdapter().getItemId(comedy));
        waitForContents(screen, "Stand-up");

        // Opens the category grid; choosing Music hides the grid again and reloads that category's
        // contents.
        screen.findViewById(R.id.big_image_layout).performClick();
        GridView grid = (GridView) screen.findViewById(R.id.content_grid);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.content_grid_layout).getVisibility());
        int music = position(grid, "Music");
        grid.performItemClick(null, music, grid.getAdapter().getItemId(music));
        assertEquals(View.GONE, screen.findViewById(R.id.content_grid_layout).getVisibility());
        waitForContents(screen, "Relaxing piano");

        ListView list = contents(screen);
        int piano = position(list, "Piano");
        // Unlike the bar and grid clicks, this one passes a real row view; the tag opens a new
        // CategoryItemListFragmentActivity that lists only the tagged items and shows its
        // drop-down bar.
        list.performItemClick(list.getAdapter().getView(piano, null, list), piano, list.getAdapter().getItemId(piano));
        CategoryItemListFragmentActivity tag = AppRun.open(screen, CategoryItemListFragmentActivity.class);
        waitForContents(tag, "Piano works");
        assertEquals(Arrays.asList("Piano works", "Relaxing piano"), titles(contents(tag)));
        assertEquals(View.VISIBLE, tag.findViewById(R.id.drop_down_bar_layout).getVisibility());
    }

    /** Scrolling to the end loads the next page until the last one, whose arrival removes the loading row. */
    @Test
    public void scrollingPagesToTheLastPage() throws Exception {
        // With two items per page, the five items arrive over three pages (2, 2 and 1); finally
        // puts back 10 even when the test fails.
        ShareMuchServer.pageSize = 2;
        try {
            CategoryActivity home = AppRun.home();
            tapRow(home, "1");
            CategoryItemListFragmentActivity screen = AppRun.open(home, CategoryItemListFragmentActivity.class);
            final ListView list = contents(screen);
            // the user scrolls to the end of the list until no loading row is left
            AppRun.waitFor("the last page", () -> {
                // Every poll jumps to the last row, which triggers the next page to load. Polling
                // stops once the footer, which is the loading row, has been removed.
                list.setSelection(list.getCount() - 1);
                return list.getFooterViewsCount() == 0;
            });
            assertEquals(Arrays.asList("Live concerts", "Piano", "Concert nights", "Piano works", "Relaxing piano"), titles(list));
        } finally {
            ShareMuchServer.pageSize = 10;
        }
    }

    /** The sort screen's result: a new order reloads the list in that order, a new side only moves the scroll bar. */
    @Test
    public void sortScreenResultReloadsInTheNewOrderOrMovesTheScrollBar() throws Exception {
        try {
            CategoryActivity home = AppRun.home();
            // no order chosen yet: title ascending, also as the search config's API order (type 3)
            assertEquals("titleAsc", SmartDeviceEx.getSearchSortConfig(home, 3));
            tapRow(home, "1");
            CategoryItemListFragmentActivity screen = AppRun.open(home, CategoryItemListFragmentActivity.class);
            waitForContents(screen, "Relaxing piano");

            screen.findViewById(R.id.scroll_left).findViewById(R.id.scroll_setup).performClick();
            SettingSortActivity sort = AppRun.open(screen, SettingSortActivity.class);
            sort.findViewById(R.id.setting_sort_title_desc).performClick();
            // Back leaves the sort screen, and AppRun.back returns to the list so the choice takes
            // effect there.
            sort.onBackPressed();
            AppRun.back(sort, screen);
            final ListView list = contents(screen);
            // The order is applied within each group: the first two titles swap, and the last
            // three reverse among themselves.
            AppRun.waitFor("the new order", () -> titles(list).equals(
                    Arrays.asList("Piano", "Live concerts", "Relaxing piano", "Piano works", "Concert nights")));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.scroll_left).getVisibility());

            screen.findViewById(R.id.scroll_left).findViewById(R.id.scroll_setup).performClick();
            sort = AppRun.open(screen, SettingSortActivity.class);
            sort.findViewById(R.id.setting_sort_scrollbar_right).performClick();
            sort.onBackPressed();
            AppRun.back(sort, screen);
            // Choosing the right side only moves the scroll bar from left to right; the same five
            // items stay in the list.
            assertEquals(View.GONE, screen.findViewById(R.id.scroll_left).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.scroll_right).getVisibility());
            assertEquals(5, titles(contents(screen)).size());
        } finally {
            // Runs even when an assertion fails, so the stored order does not leak into later
            // tests.
            SmartDeviceEx.updateClientApiQueryOrderConfig(org.robolectric.RuntimeEnvironment.getApplication(), "");
        }
    }
}
