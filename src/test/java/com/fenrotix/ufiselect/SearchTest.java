/*
 * Drives the search flow end to end: SearchActivity saves its choices in the "search" preferences,
 * and HistoryActivity with type 3 (or HotUserActivity for users) reads them and sends a search to
 * the server. Each test then reads what the server recorded through get_search_record and parses
 * it with ResponseParser, so the assertions check the filter, order and uidType that were actually
 * sent. Some tests write the preferences directly instead of tapping the search form, to cover
 * every setting combination quickly. AppRun.settle or AppRun.waitFor must run after each screen is
 * built, because the requests finish asynchronously and the recorded search is read only
 * afterwards.
 */
package com.fenrotix.ufiselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.ListItem;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import net.minidev.json.JSONValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J-15: search (SearchActivity), its results (HistoryActivity type 3, HotUserActivity) and keeping results in a bookmark. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Before
    public void setUp() throws Exception {
        // Every test starts after AppRun.host(); SettingsTest keeps its return value as the
        // ShareMuchServer it inspects.
        AppRun.host();
    }

    /** SearchActivity as the action bar's search button opens it. */
    private static SearchActivity openSearch() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // any click.
        return Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
    }

    /**
     * The confirm and check buttons sit in the action bar's custom view, so they are looked up
     * there rather than in the content view.
     */
    private static void actionBar(Activity activity, int id) {
        activity.getActionBar().getCustomView().findViewById(id).performClick();
    }

    /** The search the server recorded last: a type 9 item with the filter, order and search type sent. */
    private static ListItem lastSearchSent() throws Exception {
        // Takes element 0 as the newest record; if nothing has been recorded, get(0) throws and
        // the test fails.
        return ResponseParser.parseListItemResponse(AppRun.reply(l -> ShareMuchClient.get_search_record(null, l))).listItem.get(0);
    }

    @Test
    public void searchVideosWithFiltersAndKeepTwoInANewBookmark() throws Exception {
        SearchActivity search = openSearch();
        // Media 1 with category 1 is the video search; the same pair is written as preferences in
        // the tests below.
        search.findViewById(R.id.search_media_1).performClick();
        search.findViewById(R.id.search_category_1).performClick();
        search.findViewById(R.id.search_sort_3).performClick();      // most viewed first
        ((EditText) search.findViewById(R.id.search_keyword)).setText("moonlight piano");
        // Confirm saves the choices and starts the results screen; AppRun.open returns that
        // started HistoryActivity.
        actionBar(search, R.id.btn_confirm);

        HistoryActivity results = AppRun.open(search, HistoryActivity.class);
        ListView list = (ListView) results.findViewById(R.id.searchHistoryListView);
        // Exactly two videos match the keyword, and sort 3 puts the more viewed one first.
        assertEquals(2, list.getCount());
        assertEquals("Moonlight Sonata on a grand piano", ((ListItem) list.getItemAtPosition(0)).title);
        assertEquals("Piano basics lesson 1", ((ListItem) list.getItemAtPosition(1)).title);

        // The check button comes first, so the two item clicks select rows for the confirm instead
        // of opening them.
        actionBar(results, R.id.btn_check);
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        actionBar(results, R.id.btn_confirm);
        BookmarkSelectActivity select = AppRun.open(results, BookmarkSelectActivity.class);
        select.findViewById(R.id.bookmark_select_new).performClick();
        // The select screen finishes only after the new bookmark has been created, so the list
        // fetched next already holds it.
        AppRun.waitFor("the bookmark", select::isFinishing);

        List<ListItem> mine = ResponseParser.parseListItemResponse(
                AppRun.reply(l -> ShareMuchClient.get_bookmark_list2(null, null, null, l))).listItem;
        ListItem kept = null;
        // The new bookmark takes the keyword as its title; if none matches, kept stays null and
        // the next line throws.
        for (ListItem bookmark : mine)
            if (bookmark.title.equals("moonlight piano"))
                kept = bookmark;
        assertEquals(2, kept.videoCount);
        // The bookmark keeps the search's filter, so sort 3 comes back as "viewCount".
        assertEquals("viewCount", kept.filter.sort);
    }

    @Test
    public void savedSearchSettingsBecomeTheFilterAndOrderSent() throws Exception {
        // These are the preferences SearchActivity saves; writing them directly sets up each case
        // without tapping the form.
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("search", 0);
        Intent results = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class).putExtra("type", 3);

        // YouTube videos: every advanced filter; the ShareMuch order stays at its default
        settings.edit().clear().putInt("Media", 1).putInt("Category", 1).putInt("Sort", 3).putInt("UpdateTime", 2)
                .putInt("VideoLength", 4).putInt("Definition", 3).putString("Keyword", "goals").commit();
        // Each new HistoryActivity reads the preferences when it is created, so one is built after
        // every change.
        Robolectric.buildActivity(HistoryActivity.class, results).setup();
        AppRun.settle();
        ListItem sent = lastSearchSent();
        // Media 1 and category 1 go into uidType 5, not into the filter.
        assertEquals(5, sent.uidType);
        // Worked mapping: Sort 3 gives "viewCount", VideoLength 4 "long", Definition 3 "high", and
        // UpdateTime 2 an ISO date seven days before today in publishedAfter.
        assertEquals(JSONValue.parse("{'keyword':'goals','sort':'viewCount','duration':'long','definition':'high','publishedAfter':'"
                + LocalDate.now().minusDays(7) + "'}"), sent.filter.getJSONObject());
        // SMSort was cleared, so the order is the default "titleAsc".
        assertEquals("titleAsc", sent.order);

        // YouTube playlists: the sort only
        settings.edit().putInt("Category", 2).putInt("Sort", 6).putString("Keyword", "trailers").commit();
        Robolectric.buildActivity(HistoryActivity.class, results).setup();
        AppRun.settle();
        sent = lastSearchSent();
        assertEquals(2, sent.uidType);
        assertEquals(JSONValue.parse("{'keyword':'trailers','sort':'videoCount'}"), sent.filter.getJSONObject());

        // ShareMuch bookmarks and tags: the keyword, and the ShareMuch sort as the order
        settings.edit().putInt("Media", 2).putInt("SMCategory", 2).putInt("SMSort", 5).putString("Keyword", "piano").commit();
        Robolectric.buildActivity(HistoryActivity.class, results).setup();
        AppRun.settle();
        sent = lastSearchSent();
        assertEquals(1, sent.uidType);
        assertEquals(JSONValue.parse("{'keyword':'piano'}"), sent.filter.getJSONObject());
        assertEquals("videoCountDesc", sent.order);

        // SMCategory 3 with SMSort 7 gives uidType 6 and the order "hotList".
        settings.edit().putInt("SMCategory", 3).putInt("SMSort", 7).putString("Keyword", "baking").commit();
        Robolectric.buildActivity(HistoryActivity.class, results).setup();
        AppRun.settle();
        sent = lastSearchSent();
        assertEquals(6, sent.uidType);
        assertEquals("hotList", sent.order);

        // ShareMuch users, found in HotUserActivity
        settings.edit().putInt("SMCategory", 1).putInt("SMSort", 3).commit();
        // The user search takes its keyword from the intent extra, not from the preferences;
        // fromSearch marks it as a search, and SMSort 3 gives "updateTimeDesc".
        HotUserActivity users = Robolectric.buildActivity(HotUserActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                HotUserActivity.class).putExtra("keyword", "alice").putExtra("fromSearch", true)).setup().get();
        AppRun.settle();
        sent = lastSearchSent();
        assertEquals(3, sent.uidType);
        assertEquals("updateTimeDesc", sent.order);
        GridView grid = (GridView) users.findViewById(R.id.hot_user_grid);
        // The grid shows the user the server matched for the keyword.
        assertEquals("Alice Chen", ((ListItem) grid.getItemAtPosition(0)).title);
    }

    /** The length, definition and upload-time filters narrow the videos found. */
    @Test
    public void videoFiltersNarrowTheVideosFound() throws Exception {
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("search", 0);
        // clear() removes the values left by earlier tests, so only the keys written here take
        // effect.
        settings.edit().clear().putInt("Media", 1).putInt("Category", 1).putString("Keyword", "best").commit();
        assertEquals(Arrays.asList("Open air concert highlights", "Top ten football goals of the season"), videosFound());
        settings.edit().putInt("VideoLength", 4).commit();      // long: over 20 minutes
        assertEquals(Arrays.asList("Open air concert highlights"), videosFound());
        // Setting VideoLength back to 1 brings back a video that the length filter had excluded,
        // so the value 1 puts no limit on length.
        settings.edit().putInt("VideoLength", 1).putInt("Definition", 3).commit();      // HD
        assertEquals(Arrays.asList("Top ten football goals of the season"), videosFound());
        settings.edit().putInt("Definition", 1).putInt("UpdateTime", 4).commit();      // this year; the seed's videos are from 2014
        // An empty list: neither video was uploaded within the chosen time.
        assertEquals(Arrays.asList(), videosFound());
    }

    /** The results screen (HistoryActivity type 3) for the saved search settings. */
    private static List<String> videosFound() throws Exception {
        // A fresh screen each call, so it reads the preferences as they are now.
        HistoryActivity results = Robolectric.buildActivity(HistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class).putExtra("type", 3)).setup().get();
        AppRun.settle();
        return CategoryContentsTest.titles((ListView) results.findViewById(R.id.searchHistoryListView));
    }

    @Test
    public void anEmptyKeywordStartsNoSearch() throws Exception {
        // The number of searches recorded before the attempt; it must not change.
        int searches = ResponseParser.parseListItemResponse(AppRun.reply(l -> ShareMuchClient.get_search_record(null, l))).listItem.size();
        SearchActivity search = openSearch();
        EditText keyword = (EditText) search.findViewById(R.id.search_keyword);
        keyword.setText("");
        // Both ways of starting a search are tried: the confirm button and the keyboard's search
        // action.
        actionBar(search, R.id.btn_confirm);
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.settle();

        assertNull(shadowOf(search).getNextStartedActivity());
        // An unchanged count shows that no search request reached the server.
        assertEquals(searches, ResponseParser.parseListItemResponse(AppRun.reply(l -> ShareMuchClient.get_search_record(null, l))).listItem.size());
    }
}
