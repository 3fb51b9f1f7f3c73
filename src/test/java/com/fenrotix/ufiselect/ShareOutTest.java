/*
 * Covers sharing out from the hot bookmarks: a long click opens the option popup, "Share" opens a
 * list of targets (Facebook, and LINE only when that package is installed), and the chosen target
 * receives a link built by ShareTo3rdPartyApp.generateShareTo3rdPartyAppLink. When it can, the
 * link is first shortened by the server, whose shortenerLinks record and 302 redirects the tests
 * read back; with the shortener down, the long link is sent instead. m_Hot and m_Bookmark are
 * filled by the first openShare call and reused by later calls in the same test. tearDown clears
 * the static shortener flag and the Facebook session, so every test starts logged out with the
 * shortener working.
 */
package com.fenrotix.ufiselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.fenrotix.common.SmartDevice;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.stubserver.ShareMuchServer;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.popup.ShareTo3rdPartyApp;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareOutTest {
    /**
     * Built once per test by openShare and reused, so a second share starts from the same screen
     * and its started-activity queue.
     */
    private HotBookmarkActivity m_Hot;
    /**
     * The first hot bookmark; its title and uid are checked in the shared text and links.
     */
    private ListItem m_Bookmark;

    @Before
    public void setUp() throws Exception {
        AppRun.host();
    }

    @After
    public void tearDown() {
        // Static server flag and the active Facebook session both outlive a test, so both are
        // reset here.
        ShareMuchServer.shortenerDown = false;
        Session session = Session.getActiveSession();
        if (session != null)
            session.closeAndClearTokenInformation();
        Session.setActiveSession(null);
    }

    /** A user with LINE installed: Android lists the package (a stand-in with LINE's package name). */
    private static void installLine() {
        PackageInfo line = new PackageInfo();
        line.packageName = ShareTo3rdPartyApp.LINE_PACKAGE_NAME;
        // Registering the package makes the share list offer LINE as its second entry.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(line);
    }

    /** Opens the hot bookmarks and, on the first one, the option menu's "Share": the share popup's list. */
    private ListView openShare() throws Exception {
        if (m_Hot == null) {
            Application app = RuntimeEnvironment.getApplication();
            m_Hot = Robolectric.buildActivity(HotBookmarkActivity.class, new Intent(app, HotBookmarkActivity.class)).setup().get();
            final ListView list = (ListView) m_Hot.findViewById(R.id.hot_bookmark_list);
            // The test treats the list as loaded once its header view has gone.
            AppRun.waitFor("the hot bookmarks", () -> list.getHeaderViewsCount() == 0);
            m_Bookmark = ShareMuchData.m_HotBookmarks.get(0);
        }
        ListView list = (ListView) m_Hot.findViewById(R.id.hot_bookmark_list);
        // The long click is delivered through the list's listener on row 0, so it needs no touch
        // events.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AppRun.settle();
        ListView options = popupList();
        // The Share option is found by its label, so its position in the menu does not matter.
        for (int i = 0; i < options.getAdapter().getCount(); i++)
            if (m_Hot.getString(R.string.option_share).equals(label(options, i)))
                shadowOf(options).performItemClick(i);
        AppRun.settle();
        // Choosing Share opens a new popup, which is now the latest one.
        return popupList();
    }

    private static ListView popupList() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return (ListView) popup.getContentView().findViewById(R.id.share_to_3rd_party_app_listview);
    }

    private static String label(ListView list, int position) {
        // Builds the row through the adapter with no recycled view, because rows outside a
        // laid-out list are not available as child views.
        return String.valueOf(((android.widget.TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.report_type_text)).getText());
    }

    /** Where a short link of the stand-in server leads (its 302), or null past the last one. */
    private static String follow(String shortLink) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(shortLink).openConnection();
        // Redirects are not followed, so the 302's Location header can be read; any other status
        // returns null.
        c.setInstanceFollowRedirects(false);
        String location = c.getResponseCode() == 302 ? c.getHeaderField("Location") : null;
        c.disconnect();
        return location;
    }

    private String sentToLine() {
        Intent sent = shadowOf(m_Hot).getNextStartedActivity();
        // The text goes to LINE's own activity as an explicit target, not through a chooser.
        assertEquals(ShareTo3rdPartyApp.LINE_PACKAGE_NAME, sent.getComponent().getPackageName());
        assertEquals(ShareTo3rdPartyApp.LINE_CLASS_NAME, sent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        String prefix = "Share by Sharemuch_" + m_Bookmark.title + ": ";
        assertTrue(text, text.startsWith(prefix));
        // The part after "Share by Sharemuch_", the bookmark title and ": " is the link alone.
        return text.substring(prefix.length());
    }

    @Test
    public void bookmarkSharedToLineAsTheServersShortLink() throws Exception {
        installLine();
        ListView targets = openShare();
        // Facebook is always at position 0, so LINE comes second.
        assertEquals("LINE", label(targets, 1));
        shadowOf(targets).performItemClick(1);
        AppRun.settle();

        String link = sentToLine();
        // With the shortener working, LINE receives a short link under the server's /s/ path.
        assertTrue(link, link.startsWith(AppRun.server.getBaseUrl() + "/s/"));
        String page = follow(link);
        // The redirect leads to the long bookmark link, with the hash and then the origin
        // parameter.
        assertTrue(page, page.startsWith(ShareTo3rdPartyApp.SHARE_MUCH_SHARE + "bookmark_list.php?bookmarkId=" + m_Bookmark.uid + "&type=1&h="));
        assertTrue(page, page.endsWith("&origin=line"));
    }

    @Test
    public void facebookShareLogsInThroughTheSdkThenPostsTheLink() throws Exception {
        ListView targets = openShare();
        assertEquals("Facebook", label(targets, 0));
        shadowOf(targets).performItemClick(0);
        AppRun.settle();
        Intent login = shadowOf(m_Hot).getNextStartedActivity();
        // Without a session, choosing Facebook first starts the SDK's login activity.
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());

        // the user logs in: the SDK opens a session with the user's token, and the share goes on
        int asked = AppRun.server.shortenerLinks.size();
        // A session opened with a token valid for an hour stands for the finished login and lets
        // the pending share go on.
        Session.openActiveSessionWithAccessToken(m_Hot, AccessToken.createFromExistingAccessToken("standin-token",
                new Date(System.currentTimeMillis() + 3600000L), new Date(), AccessTokenSource.WEB_VIEW, Arrays.asList("public_profile")), null);
        AppRun.settle();
        assertEquals(asked + 1, AppRun.server.shortenerLinks.size());
        String page = AppRun.server.shortenerLinks.get(asked);
        assertTrue(page, page.startsWith(ShareTo3rdPartyApp.SHARE_MUCH_SHARE + "bookmark_list.php?bookmarkId=" + m_Bookmark.uid + "&type=1&h="));
        // The shortened page names facebook as its origin.
        assertTrue(page, page.endsWith("&origin=facebook"));
    }

    @Test
    public void withoutLineOrAShortLinkTheShareFallsBack() throws Exception {
        ListView targets = openShare();
        // Without LINE installed, only Facebook is offered.
        assertEquals("only Facebook without LINE installed", 1, targets.getAdapter().getCount());
        installLine();
        ShareMuchServer.shortenerDown = true;
        // The second openShare reuses the open screen; with the shortener down, LINE receives the
        // long link directly.
        shadowOf(openShare()).performItemClick(1);
        AppRun.settle();
        String link = sentToLine();
        assertTrue(link, link.startsWith(ShareTo3rdPartyApp.SHARE_MUCH_SHARE + "bookmark_list.php?bookmarkId=" + m_Bookmark.uid + "&type=1&h="));
        assertTrue(link, link.endsWith("&origin=line"));
    }

    @Test
    public void shareLinkNamesTheItemByItsType() {
        // With an empty owner id, no resuId parameter is added.
        SmartDeviceEx.setOwnerId(RuntimeEnvironment.getApplication(), "");
        ListItem bookmark = item(1, "501"), playlist = item(2, "PLk3yPianoWorks01"), user = item(3, "7"), video = item(5, "Vd3kQ9xLm2A");
        String base = ShareTo3rdPartyApp.SHARE_MUCH_SHARE;
        // No fbId is set yet, so the hash is computed over the prefix "fb_" alone.
        String h = "&h=" + SmartDevice.calcHash("fb_");
        // Each type has its own page and id parameter: 1 bookmark_list with bookmarkId, 2 playlist
        // with playlistId, 3 owner with ownerId, 5 play with uid.
        assertEquals(base + "bookmark_list.php?bookmarkId=501&type=1" + h, ShareTo3rdPartyApp.generateShareTo3rdPartyAppLink(null, bookmark, null));
        assertEquals(base + "playlist.php?playlistId=PLk3yPianoWorks01&type=2" + h, ShareTo3rdPartyApp.generateShareTo3rdPartyAppLink(null, playlist, null));
        assertEquals(base + "owner.php?ownerId=7&type=3" + h, ShareTo3rdPartyApp.generateShareTo3rdPartyAppLink(null, user, null));
        assertEquals(base + "play.php?uid=Vd3kQ9xLm2A&type=5" + h, ShareTo3rdPartyApp.generateShareTo3rdPartyAppLink(null, video, null));
        // A video shared from a bookmark or playlist also carries that container's id, after its
        // uid.
        assertEquals(base + "play.php?uid=Vd3kQ9xLm2A&bookmarkId=501&type=5" + h, ShareTo3rdPartyApp.generateShareTo3rdPartyAppLink(bookmark, video, null));
        assertEquals(base + "play.php?uid=Vd3kQ9xLm2A&playlistId=PLk3yPianoWorks01&type=5" + h, ShareTo3rdPartyApp.generateShareTo3rdPartyAppLink(playlist, video, null));

        video.fbId = "100000000000001";
        video.title = "Moonlight & Sonata";
        video.owner = "1";
        SmartDeviceEx.setOwnerId(RuntimeEnvironment.getApplication(), "1001");
        // With an fbId the hash covers "fb_" plus the id, and fbId, the form-encoded title (a
        // space becomes + and & becomes %26), owner, resuId from the owner id and origin follow in
        // that order.
        assertEquals(base + "play.php?uid=Vd3kQ9xLm2A&type=5&h=" + SmartDevice.calcHash("fb_100000000000001")
                + "&fbId=100000000000001&title=Moonlight+%26+Sonata&owner=1&resuId=1001&origin=line",
                ShareTo3rdPartyApp.generateShareTo3rdPartyAppLink(null, video, "line"));
    }

    private static ListItem item(int type, String uid) {
        // Only type and uid are set; the other fields keep their defaults until a test fills them.
        ListItem item = new ListItem();
        item.type = type;
        item.uid = uid;
        return item;
    }
}
