/*
 * Drives HistoryActivity under Robolectric: the watch history (type 2), the search history (type
 * 1) and the search results (type 3). Each test first writes records to the server through
 * ShareMuchClient and then builds the screen from the intent history() makes. It waits for the
 * list rows, then acts through touch events, item clicks, action-bar buttons and the confirm
 * dialog. It checks both the list and what the server still holds. Static state that a test
 * changes, such as ShareMuchServer.pageSize, the background-play setting and an event-bus
 * registration, is put back in a finally block so later tests see the defaults.
 */
package com.fenrotix.ufiselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.stubserver.ShareMuchServer;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;
import com.fenrotix.ufiselect.mediaplayer.MediaPlayerService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J-16: watch history and search history (HistoryActivity types 2 and 1). */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    @Before
    public void setUp() throws Exception {
        AppRun.host();
    }

    /** HistoryActivity as the menu opens it: type 2 watch history, 1 search history (3: search results). */
    private static Intent history(int type) {
        return new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class).putExtra("type", type);
    }

    /**
     * Counts only data rows: footer views, such as the loading row under a page, are subtracted.
     * For example, two records plus a loading row give getCount 3 and 3 - 1 = 2, which satisfies
     * atLeast 2; one record plus its footer gives 1 and does not.
     */
    private static ListView rows(Activity history, int atLeast) throws Exception {
        final ListView list = (ListView) history.findViewById(R.id.searchHistoryListView);
        AppRun.waitFor("the list", () -> list.getCount() - list.getFooterViewsCount() >= atLeast);
        return list;
    }

    /**
     * The position must be a data row; a footer position holds no ListItem to read a title from.
     */
    private static String title(ListView list, int position) {
        return ((ListItem) list.getItemAtPosition(position)).title;
    }

    /**
     * The buttons live in the action bar's custom view, not in the activity's content, so they are
     * looked up there by id.
     */
    private static void actionBar(Activity activity, int id) {
        activity.getActionBar().getCustomView().findViewById(id).performClick();
    }

    /** A long press on a row and its release, as the touch screen delivers them. */
    private static void longPress(ListView list, int position) throws Exception {
        // getChildAt takes an index among the visible children, so the adapter position is shifted
        // by the first visible position; the row has to be on screen.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The centre of the row in list coordinates: half the width, and the row's top plus half
        // its height (integer halves, then widened to float).
        float x = row.getWidth() / 2, y = row.getTop() + row.getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper a full second while the finger is down lets the long-press
        // timeout fire before the up event arrives, so the list sees a long press rather than a
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The up event reuses the down time, so both events belong to one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppRun.settle();
    }

    /** A watch record as the player posts it. */
    private static void watched(String uid, int point) throws Exception {
        // The same fields InAppPlayerTest.watched sets: type 5, the video's uid and the point
        // reached in seconds.
        final ListItem video = new ListItem();
        video.type = 5;
        video.uid = uid;
        video.point = point;
        // AppRun.reply supplies the listener l, and its result is the server's response string, as
        // searchRecords below parses it.
        AppRun.reply(l -> ShareMuchClient.add_watch_record(video, "0", l));
    }

    /**
     * Reads the search history straight from the server, apart from any screen, so a test can
     * compare the server with what the list shows.
     */
    private static List<ListItem> searchRecords() throws Exception {
        return ResponseParser.parseListItemResponse(AppRun.reply(l -> ShareMuchClient.get_search_record(null, l))).listItem;
    }

    @Test
    public void listReplayAndClearWatchesAndReopenAPastSearch() throws Exception {
        watched("Kr1eW5rTy6U", 60);
        watched("Mz3xC7vBn5M", 90);
        final HistoryActivity watches = Robolectric.buildActivity(HistoryActivity.class, history(2)).setup().get();
        // Both records must be listed before the titles are read; the titles come from the
        // server's catalogue for the two uids.
        ListView list = rows(watches, 2);
        assertEquals("Bread baking for beginners", title(list, 0));
        assertEquals("Easy chocolate cake", title(list, 1));

        // a long press opens the row's menu; its release plays nothing
        longPress(list, 1);
        // The menu's title is the pressed row's title, and the hidden YouTube view shows that the
        // release of the press started no playback.
        assertEquals("Easy chocolate cake", ((TextView) AppRun.window(R.id.option_title)).getText().toString());
        assertEquals(View.GONE, watches.findViewById(R.id.youtube_view).getVisibility());

        // replay: with background play off the in-app player shows it
        shadowOf(list).performItemClick(1);
        // The details title is filled asynchronously after the click, so the test waits for it
        // instead of asserting at once.
        AppRun.waitFor("the video's details",
                () -> "Easy chocolate cake".equals(((TextView) watches.findViewById(R.id.video_info_title_txt)).getText().toString()));
        assertEquals(View.VISIBLE, watches.findViewById(R.id.youtube_view).getVisibility());

        actionBar(watches, R.id.btn_delete);
        // The right dialog button confirms the deletion; the left one cancels, as
        // clearingAllWaitsForTheConfirmButton shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_right).performClick();
        AppRun.settle();
        assertEquals(0, list.getCount());
        // Clearing must empty the server's watch history as well, not only the list on screen.
        assertEquals(0, ResponseParser.parseListItemResponse(AppRun.reply(l -> ShareMuchClient.get_watch_record(null, l))).listItem.size());

        // Running a search records it; the uidType 2 and the filter JSON given here are what the
        // reopened search must reproduce at the end.
        AppRun.reply(l -> ShareMuchClient.search(2, "{\"keyword\":\"trailers\",\"sort\":\"viewCount\"}", "titleAsc", null, l));
        HistoryActivity searches = Robolectric.buildActivity(HistoryActivity.class, history(1)).setup().get();
        list = rows(searches, 1);
        assertEquals("trailers", title(list, 0));
        shadowOf(list).performItemClick(0);
        SearchActivity search = AppRun.open(searches, SearchActivity.class);
        assertEquals("trailers", ((EditText) search.findViewById(R.id.search_keyword)).getText().toString());
        AppRun.reply(l -> ShareMuchClient.clear_search_record(l));   // the record below is then the reopened search's
        // Confirm runs the search again with the keyword and filter that the history row restored,
        // and opens the results screen.
        actionBar(search, R.id.btn_confirm);
        AppRun.open(search, HistoryActivity.class);
        ListItem again = searchRecords().get(0);
        assertEquals(2, again.uidType);
        // The parsed objects are compared, so the key order and quoting of the stored filter do
        // not matter.
        assertEquals(JSONValue.parse("{'keyword':'trailers','sort':'viewCount'}"), again.filter.getJSONObject());
    }

    @Test
    public void clearingAllWaitsForTheConfirmButton() throws Exception {
        AppRun.reply(l -> ShareMuchClient.search(6, "{\"keyword\":\"speedruns\"}", "titleAsc", null, l));
        // The count before the dialog shows later that Cancel removed nothing on the server.
        int recorded = searchRecords().size();
        HistoryActivity searches = Robolectric.buildActivity(HistoryActivity.class, history(1)).setup().get();
        ListView list = rows(searches, 1);
        // A copy of the current configuration with only the orientation turned to landscape.
        Configuration turned = new Configuration(searches.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        searches.onConfigurationChanged(turned);   // the device turns; the screen takes the change itself

        actionBar(searches, R.id.btn_delete);
        // The left button cancels: the row stays and the server count is unchanged.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_left).performClick();
        AppRun.settle();
        assertEquals("speedruns", title(list, 0));
        assertEquals(recorded, searchRecords().size());

        actionBar(searches, R.id.btn_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_right).performClick();
        AppRun.settle();
        assertEquals(0, list.getCount());
        assertEquals(0, searchRecords().size());
    }

    @Test
    public void pagingStopsAtTheLastPage() throws Exception {
        // With a page size of 2, three records need two pages. The field is static, so the finally
        // block puts back 10 for other tests.
        ShareMuchServer.pageSize = 2;
        try {
            // nothing watched: no row, and the loading row goes away
            AppRun.reply(l -> ShareMuchClient.clear_watch_record(l));
            ListView list = (ListView) Robolectric.buildActivity(HistoryActivity.class, history(2)).setup().get()
                    .findViewById(R.id.searchHistoryListView);
            AppRun.settle();
            // getCount includes footers, so 0 means the loading row went away once the empty first
            // page came back.
            assertEquals(0, list.getCount());

            // three watched videos: a page of two, then the last page of one
            watched("Qb8nX1wEr4T", 10);
            watched("Fh2jK6vNp9S", 20);
            watched("Gw4tY7uIo3P", 30);
            // the loading row under the first page, long-pressed, has no menu
            HistoryActivity loading = Robolectric.buildActivity(HistoryActivity.class, history(2)).create().get();
            ListView rows = (ListView) loading.findViewById(R.id.searchHistoryListView);
            AppRun.settle();
            // A false result means the long press was not taken, so no menu opens for the loading
            // row.
            assertFalse(rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(2, null, rows), 2, -1));
            // A fully set up screen goes on to the second page; the count of 3 with no footer
            // shows paging stopped after the one-row last page.
            list = rows(Robolectric.buildActivity(HistoryActivity.class, history(2)).setup().get(), 3);
            AppRun.settle();
            assertEquals(3, list.getCount());
            assertEquals("Ten minutes of stand-up", title(list, 2));

            // three search results the same way
            RuntimeEnvironment.getApplication().getSharedPreferences("search", 0).edit().clear()
                    .putString("Keyword", "piano baking").commit();
            list = rows(Robolectric.buildActivity(HistoryActivity.class, history(3)).setup().get(), 3);
            AppRun.settle();
            assertEquals(3, list.getCount());
        } finally {
            ShareMuchServer.pageSize = 10;
        }
    }

    /** Stands in for MediaPlayerService on the app's event bus: it takes the playback requests. */
    public static class PlaybackRequests {
        /**
         * Volatile, so a check running on another thread sees the list as soon as it is stored.
         */
        public volatile ArrayList<ListItem> videos;

        /**
         * Only start-play messages are kept; their videos come in the "vListItem" parcelable list
         * of the event's data.
         */
        public void onEventMainThread(MessageEvent event) {
            if (event.getMessage() == MessageEvent.MSG_ID_START_PLAY_VIDEO)
                videos = event.getData().getParcelableArrayList("vListItem");
        }
    }

    @Test
    public void withBackgroundPlayTheReplayGoesToThePlayerService() throws Exception {
        watched("Jp6aS8dQw2Z", 30);
        // The current setting is saved so the finally block can restore it.
        boolean background = SmartDeviceEx.getBackgroundPlayStatus();
        SmartDeviceEx.setBackgroundPlayStatus(true);
        PlaybackRequests service = new PlaybackRequests();
        EventManager.register(service);
        ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class, history(2)).setup();
        try {
            HistoryActivity watches = controller.get();
            ListView list = rows(watches, 1);
            // Opening the screen with background play on started MediaPlayerService.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(MediaPlayerService.class.getName(), started.getComponent().getClassName());

            shadowOf(list).performItemClick(0);
            AppRun.waitFor("the playback request", () -> service.videos != null);
            assertEquals("Jp6aS8dQw2Z", service.videos.get(0).uid);
            // The click went out as a playback request on the bus; the in-app YouTube view stays
            // hidden and the media player view is shown.
            assertEquals(View.GONE, watches.findViewById(R.id.youtube_view).getVisibility());
            assertEquals(View.VISIBLE, watches.findViewById(R.id.media_player_view).getVisibility());
        } finally {
            // The screen is destroyed before the receiver is unregistered and the setting
            // restored, so no event arrives after cleanup.
            controller.pause().stop().destroy();
            EventManager.unregister(service);
            SmartDeviceEx.setBackgroundPlayStatus(background);
        }
    }
}
