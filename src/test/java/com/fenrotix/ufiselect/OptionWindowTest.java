/*
 * Exercises the option menu that long presses and option buttons open, reading it through the
 * popup's ListView. menu draws each adapter entry and reads its label, labels turns string ids
 * into the expected list, and choose finds an entry by its label, clicks it and settles. Results
 * are checked on the server through follows, watchLater and stored, in ShareMuchData, and through
 * toasts and started intents. tearDown clears the Facebook user, because the report test signs one
 * in and that id lives in a static of the app.
 */
package com.fenrotix.ufiselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.api.data.ListItem;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J-10 the option menu of bookmarks, playlists and videos. */
@RunWith(RobolectricTestRunner.class)
public class OptionWindowTest {
    @Before
    public void setUp() throws Exception {
        AppRun.host();
    }

    @After
    public void tearDown() {
        // the Facebook id is a static of the app: signed out again for the tests after this one
        SmartDeviceEx.updateFbUserInfo(RuntimeEnvironment.getApplication(), "", "", "");
    }

    /** The entries of the open option menu (or of the newest list popup using its list id). */
    static List<String> menu() {
        ListView list = (ListView) AppRun.window(R.id.share_to_3rd_party_app_listview);
        // Fails with a message instead of a NullPointerException when no popup is open.
        assertNotNull("no menu open", list);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            labels.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.report_type_text)).getText().toString());
        return labels;
    }

    static List<String> labels(int... ids) {
        List<String> labels = new ArrayList<String>();
        for (int id : ids)
            labels.add(RuntimeEnvironment.getApplication().getString(id));
        return labels;
    }

    /** Taps an entry of the open option menu. */
    static void choose(int label) throws Exception {
        ListView list = (ListView) AppRun.window(R.id.share_to_3rd_party_app_listview);
        // The label is matched as translated text, and the first equal entry is tapped; a missing
        // label gives -1 and fails with the whole menu in the message.
        int position = menu().indexOf(RuntimeEnvironment.getApplication().getString(label));
        assertTrue("no entry " + RuntimeEnvironment.getApplication().getString(label) + " in " + menu(), position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Settling lets the chosen action run before the caller checks its effects.
        AppRun.settle();
    }

    /** Taps the option button of a row of a category's contents. */
    static void options(ListView contents, String title) {
        int position = CategoryContentsTest.position(contents, title);
        View row = contents.getAdapter().getView(position, null, contents);
        ((CategoryContentListHolder) row.getTag()).m_OptionImage.performClick();
    }

    /** The uids this device's user follows, as the server keeps them. */
    static List<String> follows() throws Exception {
        List<String> uids = new ArrayList<String>();
        // The uids come from the listItem array of the get_follow2 reply.
        for (Object o : (JSONArray) MyBookmarksTest.server("get_follow2").get("listItem"))
            uids.add((String) ((JSONObject) o).get("uid"));
        return uids;
    }

    static List<String> watchLater() throws Exception {
        // Goes through storedVideos, so it throws NullPointerException if the reply has no
        // bookmarkInfo.
        return MyBookmarksTest.storedVideos("-1");
    }

    /** The follow status ShareMuchData keeps chooses follow or unfollow, for a bookmark and a playlist. */
    @Test
    public void followStatusChoosesFollowOrUnfollow() throws Exception {
        CategoryActivity home = AppRun.home();
        CategoryContentsTest.tapRow(home, "1");
        CategoryItemListFragmentActivity screen = AppRun.open(home, CategoryItemListFragmentActivity.class);
        CategoryContentsTest.waitForContents(screen, "Concert nights");
        ListView contents = CategoryContentsTest.contents(screen);
        List<String> follow = labels(R.string.option_share, R.string.option_bookmark, R.string.option_follow);
        List<String> unfollow = labels(R.string.option_share, R.string.option_bookmark, R.string.option_cancel_follow);

        // Each pair is a title and the uid the server keeps for it; each pass follows and then
        // unfollows, so the server ends as it started.
        for (String[] item : new String[][] { {"Concert nights", "502"}, {"Piano works", "PLk3yPianoWorks01"} }) {
            options(contents, item[0]);
            assertEquals(follow, menu());
            choose(R.string.option_follow);
            assertTrue(follows().contains(item[1]));
            assertTrue(ShareMuchData.getFollowStatus(item[1]));
            // The toast is checked only for the follow.
            assertEquals(screen.getString(R.string.add_to_my_follow_complete), CategoryContentsTest.toast());

            options(contents, item[0]);
            // The title is the assertion message, so a failure names the pass that failed.
            assertEquals(item[0], unfollow, menu());
            choose(R.string.option_cancel_follow);
            assertFalse(follows().contains(item[1]));
            assertFalse(ShareMuchData.getFollowStatus(item[1]));
        }
    }

    /** A follow the server refuses (followed meanwhile elsewhere) shows the server's message and changes nothing. */
    @Test
    public void refusedFollowShowsTheServersMessage() throws Exception {
        CategoryActivity home = AppRun.home();
        // Following 504 on the server after home has loaded makes the app's own follow a duplicate
        // that the server refuses.
        MyBookmarksTest.server("add_follow", "type", "1", "uid", "504");
        try {
            CategoryContentsTest.tapRow(home, "9");
            CategoryItemListFragmentActivity screen = AppRun.open(home, CategoryItemListFragmentActivity.class);
            CategoryContentsTest.waitForContents(screen, "Goals and highlights");
            options(CategoryContentsTest.contents(screen), "Goals and highlights");
            choose(R.string.option_follow);
            // The toast shows the server's message text rather than an app string.
            assertEquals("already followed", CategoryContentsTest.toast());
            assertFalse(ShareMuchData.getFollowStatus("504"));
        } finally {
            MyBookmarksTest.server("delete_follow", "type", "1", "uid", "504");
        }
    }

    /** My bookmark's delete asks first: cancel keeps the bookmark, confirm deletes it and the list reloads without it. */
    @Test
    public void deleteOnlyAfterConfirming() throws Exception {
        String title = MyBookmarksTest.unique("Old list");
        final String id = MyBookmarksTest.bookmark(title, "{}");
        final CategoryItemListFragmentActivity screen = MyBookmarksTest.myBookmarks(AppRun.home());
        MyBookmarksTest.waitForRow(screen, title);

        MyBookmarksTest.row(screen, title).performLongClick();
        // A bookmark of the user's own adds edit and delete to the menu.
        assertEquals(labels(R.string.option_share, R.string.option_bookmark, R.string.option_edit, R.string.option_delete), menu());
        choose(R.string.option_delete);
        // The left dialog button cancels, and after settling the bookmark must still be on the
        // server.
        AppRun.window(R.id.dialog_select_left).performClick();
        AppRun.settle();
        assertNotNull(MyBookmarksTest.stored(id));

        MyBookmarksTest.row(screen, title).performLongClick();
        choose(R.string.option_delete);
        AppRun.window(R.id.dialog_select_right).performClick();
        // The first wait covers the server delete; the second covers the list reloading without
        // the row.
        AppRun.waitFor("the delete", () -> MyBookmarksTest.stored(id) == null);
        AppRun.waitFor("the reload", () -> MyBookmarksTest.row(screen, title) == null);
    }

    /** A video's menu: watch later, add to a bookmark, share. */
    @Test
    public void videoMenuAddsToWatchLaterOrABookmarkAndShares() throws Exception {
        final VideoListActivity screen = VideoListTest.normal(AppRun.home(), 2, "PLb7kBakingBasics", "Baking basics");
        AppRun.waitFor("the videos", () -> VideoListTest.videos(screen).size() == 2);

        VideoListTest.row(screen, 0, "Easy chocolate cake").performLongClick();
        // A video's menu adds watch later where a bookmark's menu has follow.
        assertEquals(labels(R.string.option_share, R.string.option_bookmark, R.string.option_watch_later), menu());
        choose(R.string.option_watch_later);
        assertTrue(watchLater().contains("Kr1eW5rTy6U"));
        assertEquals(screen.getString(R.string.add_watch_later_success), CategoryContentsTest.toast());

        VideoListTest.row(screen, 0, "Easy chocolate cake").performLongClick();
        choose(R.string.option_bookmark);
        // The bookmark entry starts BookmarkSelectActivity with type 5 and the video's uid in the
        // "uids" extra.
        Intent select = shadowOf(screen).getNextStartedActivity();
        assertEquals(BookmarkSelectActivity.class.getName(), select.getComponent().getClassName());
        assertEquals(5, select.getIntExtra("type", 0));
        assertEquals("Kr1eW5rTy6U", select.getStringExtra("uids"));

        VideoListTest.row(screen, 0, "Easy chocolate cake").performLongClick();
        choose(R.string.option_share);
        // Share opens a second menu under the same list id, whose first entry is Facebook.
        assertEquals("Facebook", menu().get(0));
    }

    /** With a Facebook account the menus add report (a reason from the server) and recommend (to a friend). */
    @Test
    public void reportWithAReasonAndRecommendWithAFacebookAccount() throws Exception {
        CategoryActivity home = AppRun.home();
        // Signing in a Facebook user, with an id built from the owner id, makes report and
        // recommend show in the menus.
        SmartDeviceEx.updateFbUserInfo(RuntimeEnvironment.getApplication(), "fb-" + SmartDeviceEx.getOwnerId(), "Me", "");
        CategoryContentsTest.tapRow(home, "13");
        CategoryItemListFragmentActivity screen = AppRun.open(home, CategoryItemListFragmentActivity.class);
        CategoryContentsTest.waitForContents(screen, "Weekend baking");
        options(CategoryContentsTest.contents(screen), "Weekend baking");
        assertEquals(labels(R.string.option_share, R.string.option_bookmark, R.string.option_follow, R.string.option_report), menu());
        choose(R.string.option_report);
        final ListView reasons = (ListView) AppRun.window(R.id.report_type_list);
        int spam = CategoryContentsTest.position(reasons, "Spam or misleading");
        // The count taken before the click lets the wait see a new report whatever earlier tests
        // left.
        int before = AppRun.server.reports.size();
        reasons.performItemClick(reasons.getAdapter().getView(spam, null, reasons), spam, spam);
        AppRun.waitFor("the report", () -> AppRun.server.reports.size() > before);
        JSONObject report = AppRun.server.reports.get(AppRun.server.reports.size() - 1);
        assertEquals("505", report.get("uid"));
        // The report carries the bookmark's uid and the spam reason's reportId, both as strings.
        assertEquals("3", report.get("reportId"));

        final VideoListActivity videos = VideoListTest.normal(screen, 2, "PLb7kBakingBasics", "Baking basics");
        AppRun.waitFor("the videos", () -> VideoListTest.videos(videos).size() == 2);
        VideoListTest.row(videos, 0, "Bread baking for beginners").performLongClick();
        // Signed in, a video's menu gains recommend before watch later.
        assertEquals(labels(R.string.option_share, R.string.option_bookmark, R.string.option_recommend, R.string.option_watch_later), menu());
        choose(R.string.option_recommend);
        Intent friends = shadowOf(videos).getNextStartedActivity();
        assertEquals(UserFriendsActivity.class.getName(), friends.getComponent().getClassName());
        assertTrue(friends.getBooleanExtra("fromRecommend", false));
        // The friends screen is started in recommend mode, with the video passed as a parcelable
        // ListItem.
        assertEquals("Mz3xC7vBn5M", ((ListItem) friends.getParcelableExtra("item")).uid);
    }
}
