package com.fenrotix.ufiselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.api.data.ListItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareInTest {
    @Before
    public void setUp() throws Exception {
        AppRun.host();
    }

    /** Another app shares text to ShareMuch (Android's share sheet starts the activity). */
    private static HandleShareLinkActivity shareText(String text) {
        // The explicit class sends the share straight to the handler, with the text in EXTRA_TEXT.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setClass(RuntimeEnvironment.getApplication(), HandleShareLinkActivity.class);
        return Robolectric.buildActivity(HandleShareLinkActivity.class, send).setup().get();
    }

    /** A sharemuch:// link is opened (from a browser or a message). */
    private static HandleShareLinkActivity openLink(String link) {
        // A view intent with the link as its data, as a browser or message would send it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), HandleShareLinkActivity.class);
        return Robolectric.buildActivity(HandleShareLinkActivity.class, view).setup().get();
    }

    /** This device's bookmarks on the server, all pages, by uid. */
    private static Map<String, JSONObject> myBookmarks() throws Exception {
        // Keyed by uid in the server's order, so a bookmark repeated across pages is kept only
        // once.
        Map<String, JSONObject> all = new LinkedHashMap<String, JSONObject>();
        // An empty nextPage asks for the first page; the loop ends when the reply's nextPage is
        // empty.
        String next = "";
        do {
            // AppRun.device sends the call as this device, identified by its device ID.
            JSONObject reply = AppRun.device(SmartDeviceEx.getInstance().mDeviceID, "get_bookmark_list2", "nextPage", next);
            for (Object o : (JSONArray) reply.get("listItem"))
                all.put((String) ((JSONObject) o).get("uid"), (JSONObject) o);
            next = (String) reply.get("nextPage");
        } while (!next.isEmpty());
        return all;
    }

    private static List<String> videosOf(String bookmarkId) throws Exception {
        List<String> videos = new ArrayList<String>();
        // The uids of the bookmark's videos, in the order get_bookmark returns them.
        for (Object o : (JSONArray) ((JSONObject) AppRun.device(SmartDeviceEx.getInstance().mDeviceID, "get_bookmark", "bookmarkId", bookmarkId).get("bookmarkInfo")).get("listItem"))
            videos.add((String) ((JSONObject) o).get("uid"));
        return videos;
    }

    /** The newest of the app's own toasts (a custom view holding one text). */
    private static String toast() {
        // The app's toast carries a custom view, so the text is read from its text view.
        View view = ShadowToast.getLatestToast().getView();
        return ((TextView) view.findViewById(R.id.dialog_autodismisstext_text)).getText().toString();
    }

    @Test
    public void youtubeVideoSharedInGoesIntoANewBookmark() throws Exception {
        Map<String, JSONObject> before = myBookmarks();
        HandleShareLinkActivity share = shareText("Moonlight Sonata on a grand piano http://youtu.be/Vd3kQ9xLm2A");
        // The handler finishes as soon as it has started the next screen.
        assertTrue(share.isFinishing());
        final BookmarkSelectActivity select = AppRun.next(share, BookmarkSelectActivity.class);
        // The back button is hidden on the select screen opened by a share.
        assertEquals(View.GONE, select.getActionBar().getCustomView().findViewById(R.id.btn_back).getVisibility());

        select.findViewById(R.id.bookmark_select_new).performClick();
        AppRun.waitFor("the bookmark", () -> select.isFinishing());
        assertEquals(select.getString(R.string.add_bookmark_success), toast());
        Map<String, JSONObject> after = myBookmarks();
        // Removing the earlier uids leaves only the bookmarks this share created.
        after.keySet().removeAll(before.keySet());
        assertEquals(1, after.size());
        // The new bookmark holds one video, whose id comes from the path of the short link.
        assertEquals("[Vd3kQ9xLm2A]", videosOf(after.keySet().iterator().next()).toString());
    }

    @Test
    public void youtubeLinksSharedInByKind() throws Exception {
        // A playlist link becomes type 2 with the list id as uids, and the text before the link
        // becomes the filter.
        HandleShareLinkActivity share = shareText("Piano works https://www.youtube.com/playlist?list=PLk3yPianoWorks01");
        Intent select = shadowOf(share).getNextStartedActivity();
        assertEquals(BookmarkSelectActivity.class.getName(), select.getComponent().getClassName());
        assertEquals(2, select.getIntExtra("type", 0));
        assertEquals("PLk3yPianoWorks01", select.getStringExtra("uids"));
        assertEquals("Piano works", select.getStringExtra("filter"));

        // A short video link becomes type 5 with the video id as uids.
        share = shareText("https://youtu.be/Tn7pR4sWb8E");
        select = shadowOf(share).getNextStartedActivity();
        assertEquals(5, select.getIntExtra("type", 0));
        assertEquals("Tn7pR4sWb8E", select.getStringExtra("uids"));

        // a video played from a playlist: the playlist becomes a bookmark at once
        Map<String, JSONObject> before = myBookmarks();
        // Toasts shown so far; the wait below ends when the server's answer adds one.
        final int toasts = ShadowToast.shownToastCount();
        // A watch link with a list parameter makes a bookmark of the whole playlist at once, with
        // no select screen.
        share = shareText("Piano works http://www.youtube.com/watch?v=Vd3kQ9xLm2A&list=PLk3yPianoWorks01");
        AppRun.waitFor("the server's answer", () -> ShadowToast.shownToastCount() > toasts);
        assertTrue(share.isFinishing());
        assertNull(shadowOf(share).getNextStartedActivity());
        assertEquals(share.getString(R.string.share_link_success), ShadowToast.getTextOfLatestToast());
        Map<String, JSONObject> after = myBookmarks();
        after.keySet().removeAll(before.keySet());
        assertEquals(1, after.size());
        JSONObject bookmark = after.values().iterator().next();
        assertEquals("Piano works", bookmark.get("title"));
        // The playlist's two videos are stored in order, the shared one first.
        assertEquals("[Vd3kQ9xLm2A, Tn7pR4sWb8E]", videosOf((String) bookmark.get("uid")).toString());

        share = shareText("Look at this http://vimeo.com/76979871");
        AppRun.settle();
        assertTrue(share.isFinishing());
        assertNull(shadowOf(share).getNextStartedActivity());
        // A link from a host the handler does not take finishes with an import error toast and
        // starts nothing.
        assertEquals(share.getString(R.string.error_code_import_bookmark), toast());
    }

    @Test
    public void sharemuchLinkOpensItsScreenFromAColdStartAndInTheRunningApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Marks the guide as already viewed, so the start-up path below goes on to home.
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("guide_viewed", true).commit();
        String bookmarkLink = "sharemuch://app.sharehost.example/sharemuch/bookmark_list.htm?bookmarkId=501&title=Relaxing%20piano&type=1";
        // Records made before this test; the first new one is at this index.
        int results = AppRun.server.shareResults.size();

        // the app is not running: the splash starts it and hands the link on to home
        HandleShareLinkActivity link = openLink(bookmarkLink);
        assertTrue(link.isFinishing());
        final SplashActivity splash = AppRun.next(link, SplashActivity.class);
        // peek leaves the started intent in place so AppRun.next can still take it.
        AppRun.waitFor("home", () -> shadowOf(splash).peekNextStartedActivity() != null);
        CategoryActivity home = AppRun.next(splash, CategoryActivity.class);
        // Home opens the link's screen itself: a bookmark link starts VideoListActivity.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), opened.getComponent().getClassName());
        ListItem item = opened.getParcelableExtra("ListItem");
        // Type, uid and title are taken from the link's query, with the title's %20 decoded to a
        // space.
        assertEquals(1, item.type);
        assertEquals("501", item.uid);
        assertEquals("Relaxing piano", item.title);
        // The server receives the link with its escape decoded.
        assertEquals(bookmarkLink.replace("%20", " "), AppRun.server.shareResults.get(results).get("url"));

        // the app runs (Android has ended the finished link and splash screens): home opens the link
        for (Activity finished : new Activity[] {link, splash})
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(finished);
        // With the link and splash screens destroyed, the next link is treated as the app already
        // running and goes straight to CategoryActivity; an owner link opens UserInfoActivity with
        // uid as user_id.
        link = openLink("sharemuch://app.sharehost.example/sharemuch/owner.htm?uid=2&type=3");
        home = AppRun.next(link, CategoryActivity.class);
        opened = shadowOf(home).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2", opened.getStringExtra("user_id"));

        // a title with a percent and a plus sign (the link is decoded as a whole, then its query);
        // a link cut off inside an escape opens nothing
        link = openLink("sharemuch://app.sharehost.example/sharemuch/bookmark_list.htm?bookmarkId=501&title=100%2525%2520C%252B%252B&type=1");
        home = AppRun.next(link, CategoryActivity.class);
        assertEquals("100% C++", ((ListItem) shadowOf(home).getNextStartedActivity().getParcelableExtra("ListItem")).title);
        // "%2" is an incomplete escape, so decoding fails and the handler finishes without
        // starting anything.
        link = openLink("sharemuch://app.sharehost.example/sharemuch/owner.htm?uid=2&title=50%2");
        assertTrue(link.isFinishing());
        assertNull(shadowOf(link).getNextStartedActivity());

        // A page other than bookmark_list or owner shows the unsupported-link toast on home and
        // opens nothing.
        link = openLink("sharemuch://app.sharehost.example/sharemuch/news.htm?uid=2");
        home = AppRun.next(link, CategoryActivity.class);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.share_link_unsupport), toast());
    }
}
