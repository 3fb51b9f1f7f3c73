/*
 * Drives VideoListActivity under Robolectric the way a user would. It opens the screen from an
 * intent or from the my-bookmarks screen, then polls its expandable list until the server's data
 * arrives. It then presses buttons and drags rows, and checks both what the adapter shows and what
 * the server stored. The static helpers read titles from the adapter's ListItem children rather
 * than from views, and build rows on demand with row(). Only drop targets need shown(), which
 * looks at the rows actually laid out. Each test runs after AppRun.host() in setUp and waits with
 * AppRun.waitFor polls rather than fixed pauses.
 */
package com.fenrotix.ufiselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fenrotix.ufiselect.api.data.Bookmark;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.data.VideoDetail;
import com.squareup.okhttp.Interceptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import net.minidev.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;

/** J-09 the video list: normal lists, the detail panel, and the my-bookmark mode's edit, "more videos" and keyword. */
@RunWith(RobolectricTestRunner.class)
public class VideoListTest {
    @Before
    public void setUp() throws Exception {
        AppRun.host();
    }

    static ExpandableListView list(VideoListActivity screen) {
        // The cast assumes content_list is an ExpandableListView, and every helper below reaches
        // the adapter through it.
        return (ExpandableListView) screen.findViewById(R.id.content_list);
    }

    /** The titles of a group: 0 the list's videos, 1 the "more videos" found by keyword. */
    static List<String> group(VideoListActivity screen, int group) {
        ExpandableListAdapter adapter = list(screen).getExpandableListAdapter();
        List<String> titles = new ArrayList<String>();
        // A group the adapter lacks gives an empty list instead of throwing, so polling group 1
        // before the more-videos group exists just reads as no titles; every child must be a
        // ListItem for the cast.
        if (group < adapter.getGroupCount())
            for (int c = 0; c < adapter.getChildrenCount(group); c++)
                titles.add(((ListItem) adapter.getChild(group, c)).title);
        return titles;
    }

    static List<String> videos(VideoListActivity screen) {
        return group(screen, 0);
    }

    /** A video's row as the list draws it now. */
    static View row(VideoListActivity screen, int group, String title) {
        ExpandableListAdapter adapter = list(screen).getExpandableListAdapter();
        // indexOf takes the first match, so with duplicate titles the first row wins; a missing
        // title fails with the group's titles in the message instead of asking the adapter for
        // child -1.
        int child = group(screen, group).indexOf(title);
        assertTrue(title + " not in " + group(screen, group), child >= 0);
        // With a null convertView the adapter builds a fresh row from its current data; that row
        // is not one of the list's on-screen children, so it suits reading or clicking its buttons
        // but not finding a drop position.
        return adapter.getChildView(group, child, false, null, list(screen));
    }

    /** A video's row among those the list shows on screen, or null. */
    static View shown(VideoListActivity screen, String title) {
        ExpandableListView list = list(screen);
        // Only laid-out children are scanned, so a row out of view gives null; children without
        // the title view, such as group headers or a loading footer, are passed over by the null
        // check.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.video_content_list_item_title_txt);
            if (text != null && title.equals(text.getText().toString()))
                return list.getChildAt(i);
        }
        return null;
    }

    /** The user holds a video's move handle and drops the row on another video's row, as Android delivers the drag. */
    static void drag(VideoListActivity screen, String title, String onto) throws Exception {
        long now = SystemClock.uptimeMillis();
        // The ACTION_DOWN at (0, 0) goes to the move handle of a freshly built row; no ACTION_UP
        // follows, since the drag events below end the gesture.
        row(screen, 0, title).findViewById(R.id.video_content_list_item_move_btn)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The drop target must be on screen: shown() returns null otherwise, and the next lines
        // would throw a NullPointerException.
        View target = shown(screen, onto);
        int[] at = new int[2];
        // The drop point is the target's centre in window coordinates: a row at (0, 300) that is
        // 720 by 96 px gets the drop at (360, 348).
        target.getLocationInWindow(at);
        View window = screen.getWindow().getDecorView();
        // The three events go to the decor view in the order Android sends them, STARTED, DROP,
        // ENDED, so a listener that accepts the drag on STARTED sees it before the drop.
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(at[0] + target.getWidth() / 2).setY(at[1] + target.getHeight() / 2).build());
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
        // Callers assert right after this, so the settle follows the last drag event rather than
        // each one.
        AppRun.settle();
    }

    static View actionBar(VideoListActivity screen, int id) {
        // The edit and confirm buttons live in the action bar's custom view, not in the content
        // layout, so findViewById on the activity would not reach them.
        return screen.getActionBar().getCustomView().findViewById(id);
    }

    /** The list as a screen of the app opens it (ListMode normal). */
    static VideoListActivity normal(android.app.Activity from, int type, String uid, String title) throws Exception {
        ListItem item = new ListItem();
        item.type = type;
        item.uid = uid;
        item.title = title;
        Intent intent = new Intent(from, VideoListActivity.class);
        // ListMode and ListItem are the extras the screen is opened with; the ListItem carries the
        // type (2 is a playlist in ShareMuchApi), the uid and the title that the tag bar shows.
        intent.putExtra("ListMode", "normal");
        intent.putExtra("ListItem", item);
        // The screen is started for a result from the calling one, then AppRun.open hands the new
        // VideoListActivity to the test.
        from.startActivityForResult(intent, 1);
        return AppRun.open(from, VideoListActivity.class);
    }

    static VideoListActivity myBookmark(String title) throws Exception {
        // This is the user's path: home, then my bookmarks, then the bookmark's row, which is
        // waited for first because the bookmark list loads from the server.
        CategoryItemListFragmentActivity screen = MyBookmarksTest.myBookmarks(AppRun.home());
        MyBookmarksTest.waitForRow(screen, title);
        MyBookmarksTest.row(screen, title).performClick();
        return AppRun.open(screen, VideoListActivity.class);
    }

    /** A playlist, watch later and a shared video (played at once, its details in the panel). */
    @Test
    public void listsAPlaylistWatchLaterAndASharedVideoWithItsDetails() throws Exception {
        // In ShareMuchApi, add_follow with type 5 puts a video key into the user's follows, which
        // get_bookmark with id -1 lists as watch later; it has to happen before that list is
        // opened below.
        MyBookmarksTest.server("add_follow", "type", "5", "uid", "Fh2jK6vNp9S");
        CategoryActivity home = AppRun.home();
        final VideoListActivity playlist = normal(home, 2, "PLk3yPianoWorks01", "Piano works");
        // The playlist's videos arrive asynchronously, so the check polls; the expected order is
        // the playlist's own order.
        AppRun.waitFor("the playlist", () -> videos(playlist).equals(Arrays.asList("Moonlight Sonata on a grand piano", "Piano basics lesson 1")));
        assertEquals("Piano works", ((TextView) playlist.findViewById(R.id.tag_bar_txt)).getText().toString());
        // Back closes each list before the next one is opened from the same home screen.
        playlist.onBackPressed();
        AppRun.back(playlist, home);

        CategoryContentsTest.tapRow(home, "-4");
        final VideoListActivity later = AppRun.open(home, VideoListActivity.class);
        AppRun.waitFor("watch later", () -> videos(later).contains("Space adventure official trailer"));
        later.onBackPressed();
        AppRun.back(later, home);

        ListItem shared = new ListItem();
        shared.type = 5;
        shared.uid = "Qb8nX1wEr4T";
        shared.title = "Ten minutes of stand-up";
        // Unlike normal(), this intent is started with startActivity, not for a result.
        Intent intent = new Intent(home, VideoListActivity.class);
        intent.putExtra("ListItem", shared);
        intent.putExtra("ListMode", "normal");
        home.startActivity(intent);
        final VideoListActivity video = AppRun.open(home, VideoListActivity.class);
        final TextView title = (TextView) video.findViewById(R.id.video_info_title_txt);
        // The description check below runs only after this wait, once the title shows that the
        // details have been filled in.
        AppRun.waitFor("the video's details", () -> "Ten minutes of stand-up".equals(title.getText().toString()));
        assertEquals(Arrays.asList("Ten minutes of stand-up"), videos(video));
        assertEquals("A short stand-up set.", ((TextView) video.findViewById(R.id.video_info_description)).getText().toString());
        // The assertion reads the scroller's visibility right after the click, with no wait.
        video.findViewById(R.id.video_info_button).performClick();
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_info_description_scroller).getVisibility());
    }

    /** My-bookmark mode: in edit mode a row dragged onto another moves there, a deleted one goes; confirming saves the order. */
    @Test
    public void editModeReordersAndDeletesAndConfirmSavesTheList() throws Exception {
        // A unique title keeps waitForRow and row from matching a bookmark of the same name left
        // by another test.
        String title = MyBookmarksTest.unique("Cake night");
        // The videos are stored in this order, and the final assertion pairs Kr1eW5rTy6U with the
        // cake, so the list starts as cake, bread, jazz.
        final String id = MyBookmarksTest.bookmark(title, "{}", "Kr1eW5rTy6U", "Mz3xC7vBn5M", BackgroundPlayerTest.JAZZ);
        final VideoListActivity screen = myBookmark(title);
        AppRun.waitFor("the videos", () -> videos(screen).size() == 3);

        actionBar(screen, R.id.btn_edit).performClick();
        AppRun.settle();
        // Dropping the first row on the last moves it to the last place: cake, bread, jazz becomes
        // bread, jazz, cake.
        drag(screen, "Easy chocolate cake", "Jazz festival night set");
        assertEquals(Arrays.asList("Bread baking for beginners", "Jazz festival night set", "Easy chocolate cake"), videos(screen));
        // Delete is clicked on a row built from the adapter, and the list is read right away with
        // no wait.
        row(screen, 0, "Bread baking for beginners").findViewById(R.id.video_content_list_item_delete_btn).performClick();
        assertEquals(Arrays.asList("Jazz festival night set", "Easy chocolate cake"), videos(screen));

        actionBar(screen, R.id.btn_confirm).performClick();
        // ShareMuchApi's update_bookmark replaces the videos in the posted order, so the stored
        // ids must read jazz, then cake, with bread gone.
        AppRun.waitFor("the saved list", () -> MyBookmarksTest.storedVideos(id).equals(Arrays.asList(BackgroundPlayerTest.JAZZ, "Kr1eW5rTy6U")));
        AppRun.settle();
        // The toast is read after a settle, once the answer to the save has been handled.
        assertEquals(screen.getString(R.string.mybookmark_update_success), CategoryContentsTest.toast());
    }

    /** My-bookmark mode: "more videos" searches the bookmark's keyword, a found video can be added, and the keyword reset. */
    @Test
    public void moreVideosByTheKeywordAreAddedAndTheKeywordReset() throws Exception {
        String title = MyBookmarksTest.unique("Piano hour");
        // The one stored video, Vd3kQ9xLm2A, is the Moonlight Sonata, as the later assertions pair
        // the two.
        final String id = MyBookmarksTest.bookmark(title, "{\"filter\":{\"keyword\":\"piano\"}}", "Vd3kQ9xLm2A");
        final VideoListActivity screen = myBookmark(title);
        AppRun.waitFor("the videos", () -> videos(screen).size() == 1);
        // The group-1 header is built once here, and its more and reset buttons are clicked on
        // this same view later.
        View more = list(screen).getExpandableListAdapter().getGroupView(1, true, null, list(screen));

        List<Interceptor> network = AppRun.client().interceptors();
        // Each request through the client takes one permit before it proceeds; with none to start,
        // the search is held until a release.
        final Semaphore gate = new Semaphore(0);
        Interceptor held = chain -> { gate.acquireUninterruptibly(); return chain.proceed(chain.request()); };
        network.add(held);   // the search stays on its way while the user taps again
        try {
            more.findViewById(R.id.more_show_btn).performClick();
            // The second tap comes while the first search is still held and must not add a second
            // loading footer.
            more.findViewById(R.id.more_show_btn).performClick();
            assertEquals(1, list(screen).getFooterViewsCount());   // one loading row
            // 100 permits let the held search and any later requests through at once.
            gate.release(100);
            AppRun.waitFor("more videos", () -> group(screen, 1).equals(Arrays.asList("Piano basics lesson 1")));
        } finally {
            // Releasing again and removing the interceptor in finally means that a failure before
            // the first release leaves no request blocked afterwards.
            gate.release(100);
            network.remove(held);
        }
        // Adding appends to the bookmark: the stored ids gain Tn7pR4sWb8E after Vd3kQ9xLm2A, and
        // the added video leaves group 1.
        row(screen, 1, "Piano basics lesson 1").findViewById(R.id.video_content_list_item_add_btn).performClick();
        AppRun.waitFor("the added video", () -> videos(screen).equals(Arrays.asList("Moonlight Sonata on a grand piano", "Piano basics lesson 1")));
        assertEquals(Arrays.asList("Vd3kQ9xLm2A", "Tn7pR4sWb8E"), MyBookmarksTest.storedVideos(id));
        assertEquals(0, group(screen, 1).size());

        // Reset opens a dialog whose text field and OK button are looked up through AppRun.window,
        // outside the activity's views.
        more.findViewById(R.id.more_reset_btn).performClick();
        ((EditText) AppRun.window(R.id.dialog_msg_text)).setText("baking");
        AppRun.window(R.id.dialog_msg_btn_ok).performClick();
        // The keyword is read from the stored filter JSON; the videos are checked afterwards to
        // show that a keyword change leaves them as they were.
        AppRun.waitFor("the new keyword", () -> "baking".equals(((JSONObject) MyBookmarksTest.stored(id).get("filter")).get("keyword")));
        assertEquals(Arrays.asList("Vd3kQ9xLm2A", "Tn7pR4sWb8E"), MyBookmarksTest.storedVideos(id));
    }

    /** What the list edits and shows keeps its fields: a bookmark's clone (either constructor), a video detail through a Parcel. */
    @Test
    public void bookmarkCloneAndVideoDetailParcelKeepTheirFields() {
        Bookmark bookmark = new Bookmark();
        bookmark.folder = "Music";
        // The original keeps its folder after clone, so the clone did not take it away.
        assertEquals("Music", bookmark.clone().folder);
        assertEquals("Music", bookmark.folder);
        // A bookmark from the boolean constructor clones with an empty listItem, not null, since
        // size() is called on it.
        assertEquals(0, new Bookmark(true).clone().listItem.size());
        VideoDetail detail = new VideoDetail();
        detail.point = 42;
        Parcel parcel = Parcel.obtain();
        detail.writeToParcel(parcel, 0);
        // The Parcel is rewound before reading; without this, createFromParcel would start at the
        // end of the written data.
        parcel.setDataPosition(0);
        assertEquals(42, VideoDetail.CREATOR.createFromParcel(parcel).point);
    }
}
