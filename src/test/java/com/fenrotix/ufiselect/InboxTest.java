package com.fenrotix.ufiselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.stubserver.ShareMuchServer;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.data.MailItem;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J-14: the inbox, its mails and the unread badge. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    /**
     * Message of B's recommendation; rows are matched by prefix, so this text must stay distinct
     * from the other mails'.
     */
    private static final String RECOMMENDED = "Watch this one";
    /**
     * User id returned by AppRun.register for this device; recommendations are addressed to it.
     */
    private String m_Me;
    /**
     * m_B[0] is used as the device id whenever the server is called as B.
     */
    private String[] m_B;
    /**
     * Id the server returns when B creates the bookmark; it is reused for following it and adding
     * to it.
     */
    private String m_Bookmark;

    @Before
    public void setUp() throws Exception {
        AppRun.host();
        m_Me = AppRun.register();
        // the mails other tests left for this device's user are read and gone (locked ones stay)
        AppRun.reply(l -> ShareMuchClient.update_mailbox_readflag("-1", l));
        AppRun.reply(l -> ShareMuchClient.delete_mailbox("all", l));
        // B recommends a video to me, and adds a video to a bookmark of his that I follow
        m_B = UserInfoTest.otherUser();
        // AppRun.device calls a server script as the given device, with the trailing arguments as
        // key/value pairs.
        AppRun.device(m_B[0], "add_recommended2", "userId", m_Me, "videoId", "Vd3kQ9xLm2A", "message", RECOMMENDED);
        m_Bookmark = (String) AppRun.device(m_B[0], "add_bookmark", "bookmarkInfo", "{\"title\":\"B's live\",\"privacy\":2}").get("bookmarkId");
        AppRun.reply(l -> ShareMuchClient.add_follow(1, m_Bookmark, 0, l));
        AppRun.device(m_B[0], "add_to_bookmark2", "bookmarkId", m_Bookmark, "uids", "Lc5mZ2yHq7K", "type", "5");
    }

    @After
    public void tearDown() {
        SmartDeviceEx.setBackgroundPlayStatus(false);
        // Two tests set pageSize to 1; restoring it keeps later tests on the larger page.
        ShareMuchServer.pageSize = 10;
    }

    /** My page's inbox button opens the inbox. */
    static InboxActivity inbox(UserInfoActivity page) throws Exception {
        page.findViewById(R.id.user_info_btn_inbox).performClick();
        return AppRun.next(page, InboxActivity.class);
    }

    /** Taps the inbox row whose text starts with this, opening the mail window. */
    static MailItem open(InboxActivity inbox, String message) throws Exception {
        ListView list = (ListView) inbox.findViewById(R.id.inbox_list);
        // The adapter may wrap data rows with header or footer rows, so only MailItem entries are
        // matched; i is the adapter position that performItemClick expects.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MailItem && ((MailItem) item).message.startsWith(message)) {
                shadowOf(list).performItemClick(i);
                AppRun.settle();
                return (MailItem) item;
            }
        }
        // Reached when no loaded row starts with the message, including a mail on a page the list
        // has not fetched yet.
        throw new AssertionError("no mail " + message);
    }

    static boolean listed(InboxActivity inbox, String message) {
        ListView list = (ListView) inbox.findViewById(R.id.inbox_list);
        // Same scan as open, but only reports whether a row matches, without clicking it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MailItem && ((MailItem) item).message.startsWith(message))
                return true;
        }
        return false;
    }

    /** Taps the right (confirm) button of the SelectWindow open. */
    static void confirm() throws Exception {
        AppRun.window(R.id.dialog_select_right).performClick();
        AppRun.settle();
    }

    /** What the server lists for me under this script, all pages. */
    static JSONArray all(String script, String key) throws Exception {
        JSONArray all = new JSONArray();
        String next = "";
        do {
            // Each call passes the previous reply's nextPage token, starting from ""; the loop
            // ends when the server returns an empty token. With pageSize 1 and two mails, that
            // means one call per page until the token comes back empty.
            JSONObject page = AppRun.device(SmartDeviceEx.getInstance().mDeviceID, script, "nextPage", next);
            all.addAll((JSONArray) page.get(key));
            next = (String) page.get("nextPage");
        } while (!next.isEmpty());
        return all;
    }

    static JSONArray mails() throws Exception {
        return all("get_mailbox2", "mailItem");
    }

    /** The number a badge shows over its button, or "" while it is hidden. */
    static String badge(View target) {
        // The badge is taken to be the second child of the button's parent; a change to that
        // layout order breaks every badge assertion.
        TextView badge = (TextView) ((ViewGroup) target.getParent()).getChildAt(1);
        // A hidden badge reads as "", so the tests use "" to mean no unread mails.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    int unread() throws Exception {
        // Reads the unread count from the server, not from the UI, so the badge and the server
        // value can be checked separately.
        return ((Number) AppRun.device(SmartDeviceEx.getInstance().mDeviceID, "get_mailbox_unread_count").get("count")).intValue();
    }

    @Test
    public void readPreviewAddGoAndDeleteMails() throws Exception {
        // the YouTube app plays a preview
        Intent player = new Intent("com.google.android.youtube.api.StandalonePlayerActivity.START");
        ResolveInfo youtube = new ResolveInfo();
        youtube.activityInfo = new android.content.pm.ActivityInfo();
        youtube.activityInfo.packageName = "com.google.android.youtube";
        youtube.activityInfo.name = "com.google.android.youtube.api.StandalonePlayerActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(player, youtube);
        ShareMuchServer.pageSize = 1;    // the list pages on as its last row shows
        InboxActivity inbox = inbox(UserInfoTest.page(m_Me));
        assertTrue(listed(inbox, RECOMMENDED) && listed(inbox, "New videos"));
        // With pageSize 1, the list holds every server mail only if it has fetched each following
        // page as its last row was drawn.
        assertEquals(mails().size(), ((ListView) inbox.findViewById(R.id.inbox_list)).getAdapter().getCount());
        View window = inbox.findViewById(R.id.dialog_mail_layout);

        open(inbox, RECOMMENDED);
        assertEquals(View.VISIBLE, window.getVisibility());
        assertEquals(RECOMMENDED, ((TextView) inbox.findViewById(R.id.dialog_mail_text)).getText().toString());
        assertEquals(View.GONE, inbox.findViewById(R.id.dialog_mail_go).getVisibility());
        inbox.findViewById(R.id.dialog_mail_preview).performClick();
        // Background play is off and the YouTube player resolves, so the preview starts that
        // activity with the video id.
        assertEquals("Vd3kQ9xLm2A", shadowOf(inbox).getNextStartedActivity().getStringExtra("video_id"));
        // Switching the device's status on makes the next press play inside the inbox's video
        // window instead.
        SmartDeviceEx.setBackgroundPlayStatus(true);
        inbox.findViewById(R.id.dialog_mail_preview).performClick();
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.dialog_video_layout).getVisibility());
        // "Add in" closes the mail window and starts BookmarkSelectActivity for the recommended
        // video.
        inbox.findViewById(R.id.dialog_mail_addin).performClick();
        assertEquals(View.GONE, window.getVisibility());
        BookmarkSelectActivity select = AppRun.next(inbox, BookmarkSelectActivity.class);
        // Counts the video's entries in the server's bookmark lists by splitting on its tag. For
        // example, text holding the tag twice splits into 3 pieces, and one more entry must raise
        // the count by exactly 1.
        int before = all("get_bookmark_list2", "listItem").toString().split("video_Vd3kQ9xLm2A").length;
        select.findViewById(R.id.bookmark_select_new).performClick();
        AppRun.settle();
        assertTrue(select.isFinishing());
        assertEquals(before + 1, all("get_bookmark_list2", "listItem").toString().split("video_Vd3kQ9xLm2A").length);

        open(inbox, "New videos in \"B's live\"");
        // "Go" opens the followed bookmark's video list; its first child must be the video B added
        // in setUp.
        inbox.findViewById(R.id.dialog_mail_go).performClick();
        VideoListActivity videos = AppRun.next(inbox, VideoListActivity.class);
        android.widget.ExpandableListAdapter content = ((android.widget.ExpandableListView) videos.findViewById(R.id.content_list)).getExpandableListAdapter();
        assertEquals("Lc5mZ2yHq7K", ((ListItem) content.getChild(0, 0)).uid);

        open(inbox, RECOMMENDED);
        // Delete asks through a SelectWindow, which confirm answers; after that only the "New
        // videos" mail remains on the server.
        inbox.findViewById(R.id.dialog_mail_delete).performClick();
        confirm();
        assertFalse(listed(inbox, RECOMMENDED));
        assertEquals(1, mails().size());

        AppRun.device(m_B[0], "add_recommended2", "userId", m_Me, "videoId", "Tn7pR4sWb8E", "message", "One more");
        // The display button, once confirmed, marks every mail read and reloads the list, which
        // must now show B's new mail with a server unread count of 0.
        inbox.getActionBar().getCustomView().findViewById(R.id.btn_display).performClick();
        confirm();
        assertTrue(listed(inbox, "One more"));
        assertEquals(0, unread());
        // Delete-all, once confirmed, empties both the list and the server's mailbox.
        inbox.getActionBar().getCustomView().findViewById(R.id.btn_delete).performClick();
        confirm();
        assertEquals(0, ((ListView) inbox.findViewById(R.id.inbox_list)).getAdapter().getCount());
        assertEquals(0, mails().size());
    }

    /** The next page is asked for once, however often the last row is drawn before it comes. */
    @Test
    public void eachPageComesOnce() throws Exception {
        ShareMuchServer.pageSize = 1;
        // Only create() runs, so rows can be drawn by hand before start and resume let the list go
        // on loading.
        ActivityController<InboxActivity> controller = Robolectric.buildActivity(InboxActivity.class).create();
        ListView list = (ListView) controller.get().findViewById(R.id.inbox_list);
        // The wrapped adapter holds just the mail rows, so header or footer rows are not counted.
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        AppRun.waitFor("the first page", () -> rows.getCount() > 0);
        // Drawing the last loaded row twice before the next page arrives mimics a layout pass
        // followed by a scroll.
        rows.getView(0, null, list);   // its last row is drawn twice (a layout pass, a scroll) before the next page comes
        rows.getView(0, null, list);
        controller.start().resume().visible();
        AppRun.settle();
        // Rows equal to the server total show that no page was appended twice.
        assertEquals(mails().size(), rows.getCount());
    }

    @Test
    public void lockedMailCannotBeDeleted() throws Exception {
        InboxActivity inbox = inbox(UserInfoTest.page(m_Me));
        View delete = inbox.findViewById(R.id.dialog_mail_delete);
        open(inbox, RECOMMENDED);
        // Locking the open mail disables its delete button at once.
        inbox.findViewById(R.id.dialog_mail_lock).performClick();
        AppRun.settle();
        assertFalse(delete.isEnabled());
        // Tapping the window's background closes the mail window.
        inbox.findViewById(R.id.dialog_mail_bg).performClick();

        // Delete-all spares locked mails: the recommendation stays while "New videos" goes.
        inbox.getActionBar().getCustomView().findViewById(R.id.btn_delete).performClick();
        confirm();
        assertTrue(listed(inbox, RECOMMENDED));
        assertFalse(listed(inbox, "New videos"));
        open(inbox, RECOMMENDED);
        assertFalse(delete.isEnabled());

        // Unlocking re-enables delete, after which the last mail can be removed and the server is
        // left empty.
        inbox.findViewById(R.id.dialog_mail_lock).performClick();
        AppRun.settle();
        assertTrue(delete.isEnabled());
        delete.performClick();
        confirm();
        assertFalse(listed(inbox, RECOMMENDED));
        assertEquals(0, mails().size());
    }

    @Test
    public void unreadCountFallsAsMailsAreRead() throws Exception {
        // my bookmarks' action bar carries the inbox badge; my page polls the count when it shows
        UserBookmarkActivity bookmarks = UserListsTest.bookmarks(m_Me, "");
        // The same unread count is shown by two badges, on the bookmarks action bar and on my
        // page's inbox button, and both are checked.
        View actionBarInbox = bookmarks.getActionBar().getCustomView().findViewById(R.id.btn_message);
        UserInfoActivity page = UserInfoTest.page(m_Me);
        View pageInbox = page.findViewById(R.id.user_info_btn_inbox);
        // "2" is the two mails setUp created, both unread.
        assertEquals("2", badge(actionBarInbox));
        assertEquals("2", badge(pageInbox));

        InboxActivity inbox = inbox(page);
        open(inbox, RECOMMENDED);
        // Opening the recommendation marks it read; after the window closes, both badges and the
        // server drop to 1.
        inbox.findViewById(R.id.dialog_mail_bg).performClick();
        assertEquals("1", badge(actionBarInbox));
        assertEquals("1", badge(pageInbox));
        assertEquals(1, unread());
        // Opening an already read mail leaves the count unchanged.
        open(inbox, RECOMMENDED);
        assertEquals("1", badge(actionBarInbox));

        // a new mail shows at the next poll of the server's count
        AppRun.device(m_B[0], "add_recommended2", "userId", m_Me, "videoId", "Tn7pR4sWb8E", "message", "One more");
        // Advances the main looper's clock by 60 s so the scheduled poll of the server's count
        // runs; waitFor then lets its reply arrive.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
        AppRun.waitFor("the polled count", () -> badge(actionBarInbox).equals("2"));

        inbox.getActionBar().getCustomView().findViewById(R.id.btn_display).performClick();
        confirm();
        // After display-all marks everything read, both badges are hidden and the server reports
        // 0.
        assertEquals("", badge(actionBarInbox));
        assertEquals("", badge(pageInbox));
        assertEquals(0, unread());
    }
}
