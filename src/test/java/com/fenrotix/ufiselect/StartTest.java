/*
 * Robolectric tests for the launch path and the user guide. SplashActivity registers the device
 * with the test server and preloads data into ShareMuchData's static lists. It then starts
 * UserGuideActivity on a first run, or CategoryActivity once the "guide_viewed" preference is set.
 * The tests also cover notification starts, back during the splash, an unreachable server and the
 * guide's two exit buttons. ShareMuchData's lists and the app's preferences are static or
 * persisted across tests in the process, so each test seeds or clears exactly what it later
 * asserts on.
 */
package com.fenrotix.ufiselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenrotix.common.SmartDevice;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.common.UfiSelectApplication;
import com.fenrotix.stubserver.ShareMuchServer;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.response.IntroResponse;
import com.fenrotix.ufiselect.provider.DbUtility;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J-01 (launch) and J-02 (user guide). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The Robolectric application of the current test, fetched in setUp and cast to
     * UfiSelectApplication where isLoad is read.
     */
    private Application m_App;

    @Before
    public void setUp() throws Exception {
        // Runs before the application is fetched, as every test here starts from it.
        AppRun.host();
        m_App = RuntimeEnvironment.getApplication();
    }

    private Intent launcher() {
        // The intent the launcher would send for this package; tests use it as is or add extras to
        // it.
        return m_App.getPackageManager().getLaunchIntentForPackage(m_App.getPackageName());
    }

    /** Starts the splash with this intent and runs its animation and registration until it moves on. */
    private SplashActivity splashUntilItMovesOn(Intent intent) throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // peekNextStartedActivity leaves the intent queued, so AppRun.next or
        // getNextStartedActivity can still take it after the wait ends.
        AppRun.waitFor("the splash to move on", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return splash;
    }

    @Test
    public void firstRunRegistersPreloadsAndOpensTheGuide() throws Exception {
        // Seeds state the preloads must overwrite: empty hot lists, a stale entry in both personal
        // lists and an unread count of -1. Each assertion below can then only pass if its preload
        // actually ran.
        ListItem stale = new ListItem();
        stale.uid = "stale";
        ShareMuchData.m_HotBookmarks.clear();
        ShareMuchData.m_HotUsers.clear();
        ShareMuchData.m_MyFollow.add(stale);
        ShareMuchData.m_MyBookmark.add(stale);
        ShareMuchData.updateUnreadMailCount(-1);

        SplashActivity splash = splashUntilItMovesOn(launcher());
        UserGuideActivity guide = AppRun.next(splash, UserGuideActivity.class);

        // The splash finishes itself when it hands over, while the guide stays open.
        assertTrue(splash.isFinishing());
        assertFalse(guide.isFinishing());
        assertTrue(((UfiSelectApplication) m_App).isLoad());
        // the GCM stand-in's token reached the server with sd_register2
        String token = GoogleCloudMessaging.getInstance(m_App).register("YOUR_GCM_SENDER_ID");
        assertEquals(token, SmartDeviceEx.getInstance().mGCMid);
        assertEquals(token, AppRun.server.pushToken(SmartDeviceEx.getInstance().mDeviceID));
        // what the server answered is stored
        assertFalse(SmartDeviceEx.getOwnerId().isEmpty());
        // OwnerId and BindStatus must agree between memory and the DbUtility settings; BindStatus
        // is compared as its decimal string.
        assertEquals(SmartDeviceEx.getOwnerId(), DbUtility.getSetting(m_App, "OwnerId"));
        assertEquals(String.valueOf(SmartDeviceEx.getBindStatus()), DbUtility.getSetting(m_App, "BindStatus"));
        // The server's int flag maps to a device boolean, and the test expects only the value 1 to
        // read as true.
        assertEquals(ShareMuchServer.backgroundPlayStatus == 1, SmartDeviceEx.getBackgroundPlayStatus());
        assertEquals(ShareMuchServer.appUpdateMethod, SmartDeviceEx.getAppUpdateMethod());
        assertEquals("com.fenrotix.ufiselect", SmartDeviceEx.getGooglePlayForStandardPackageName(m_App));
        // the preloads ran: hot lists, this user's follows and bookmarks (the stale entries go), the unread count
        assertFalse(ShareMuchData.m_HotBookmarks.isEmpty());
        assertFalse(ShareMuchData.m_HotUsers.isEmpty());
        // The stale entry must be gone from both lists, which proves they were replaced rather
        // than appended to.
        assertFalse(ShareMuchData.m_MyFollow.contains(stale));
        assertFalse(ShareMuchData.m_MyBookmark.contains(stale));
        // Any value at or above zero proves the count was fetched, because -1 was set before the
        // start.
        assertTrue(ShareMuchData.getUnreadMailCount() >= 0);
        // an id from the Wi-Fi MAC: where Wi-Fi gives Android's placeholder MAC, the ANDROID_ID instead
        Settings.Secure.putString(m_App.getContentResolver(), Settings.Secure.ANDROID_ID, "3f8a1c0b5d7e2946");
        // A fresh SmartDevice is built after ANDROID_ID is written, so updateDeviceID reads the
        // new value. The expected id is the prefix FAKE_Android_ joined directly to
        // 3f8a1c0b5d7e2946.
        SmartDevice device = new SmartDevice(m_App);
        device.updateDeviceID();
        assertEquals("FAKE_Android_3f8a1c0b5d7e2946", device.mDeviceID);
    }

    @Test
    public void laterStartsRouteToHomeAndRefreshWhatANotificationNames() throws Exception {
        // commit writes synchronously, unlike apply, so the splash already reads guide_viewed as
        // true when it chooses where to go.
        m_App.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("guide_viewed", true).commit();
        // a second start, guide seen: registers again, then home
        SplashActivity splash = splashUntilItMovesOn(launcher());
        // getNextStartedActivity takes the intent off the queue, unlike the peek used while
        // waiting.
        assertEquals(CategoryActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(((UfiSelectApplication) m_App).isLoad());

        // loaded: a notification start routes at once; "broadcast" refreshes the hot lists only
        ShareMuchData.m_HotBookmarks.clear();
        ShareMuchData.m_HotUsers.clear();
        ShareMuchData.updateUnreadMailCount(-1);
        // No wait is needed here: the app is already loaded, so the splash routes inside setup and
        // the next intent is queued at once.
        splash = Robolectric.buildActivity(SplashActivity.class, notification("broadcast")).setup().get();
        assertEquals(CategoryActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // settle lets the background refresh finish; the routing asserted above happened before
        // it.
        AppRun.settle();
        assertFalse(ShareMuchData.m_HotBookmarks.isEmpty());
        assertFalse(ShareMuchData.m_HotUsers.isEmpty());
        // A count still at -1 proves "broadcast" left the unread count alone.
        assertEquals(-1, ShareMuchData.getUnreadMailCount());

        // "mailboxUpdate" refreshes the unread count only
        ShareMuchData.m_HotBookmarks.clear();
        // Only the hot bookmarks are cleared this time, so a list still empty after settling
        // proves mailboxUpdate skipped the hot-list refresh.
        splash = Robolectric.buildActivity(SplashActivity.class, notification("mailboxUpdate")).setup().get();
        assertEquals(CategoryActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        AppRun.settle();
        assertTrue(ShareMuchData.getUnreadMailCount() >= 0);
        assertTrue(ShareMuchData.m_HotBookmarks.isEmpty());
    }

    @Test
    public void backDuringTheSplashOpensNoScreenLater() throws Exception {
        // Back is pressed straight after setup, before any wait, so the handover has not happened
        // yet.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        splash.onBackPressed();
        AppRun.settle();
        // Advances the main looper five seconds past the back press, so anything the splash posted
        // with a delay up to that long runs; still nothing may be queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }

    /** As GcmBroadcastReceiver's notification starts the splash. */
    private Intent notification(String status) {
        Intent intent = new Intent(m_App, SplashActivity.class);
        // The Notification flag marks the start as coming from a notification, and status picks
        // the refresh, as the routing test shows with broadcast and mailboxUpdate.
        intent.putExtra("Notification", true);
        intent.putExtra("status", status);
        intent.putExtra("msg", "hello");
        return intent;
    }

    @Test
    public void noServerShowsTheNetworkPopupWhoseButtonsRetryOrOpenSettings() throws Exception {
        // Android always has its Settings app; Robolectric's package manager does not
        PackageInfo settings = new PackageInfo();
        settings.packageName = "com.android.settings";
        // Registers a package with only the settings package name set, so the right-hand button
        // has an app to start.
        shadowOf(m_App.getPackageManager()).installPackage(settings);
        Intent intent = launcher();
        // The link extra is added so the retry can be checked to carry it over unchanged.
        intent.putExtra("ShareFrom3rdPartyLink", "sharemuch://app.sharehost.example/sharemuch/owner.htm?uid=1");
        // the app's own server switch points it at a host that does not answer here
        ShareMuchClient.switchTestServer();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
            PopupWindow popup = networkPopup();
            assertEquals(m_App.getString(R.string.error_code_no_connect),
                    ((TextView) popup.getContentView().findViewById(R.id.dialog_select_text)).getText().toString());
            // The popup must carry the no-connect error text, and no screen may have been started.
            assertNull(shadowOf(splash).peekNextStartedActivity());

            // left: retry with the same intent
            popup.getContentView().findViewById(R.id.dialog_select_left).performClick();
            // filterEquals compares action, data, type, class and categories but not extras, which
            // is why the link extra is compared on its own below.
            assertTrue(splash.isFinishing());
            SplashActivity retry = AppRun.next(splash, SplashActivity.class);
            assertTrue(intent.filterEquals(retry.getIntent()));
            assertEquals(intent.getStringExtra("ShareFrom3rdPartyLink"), retry.getIntent().getStringExtra("ShareFrom3rdPartyLink"));

            // right: the system settings; coming back closes the splash
            popup = networkPopup();
            popup.getContentView().findViewById(R.id.dialog_select_right).performClick();
            Intent settingsIntent = shadowOf(retry).getNextStartedActivity();
            assertEquals(Settings.ACTION_SETTINGS, settingsIntent.getAction());
            // Starting the settings screen leaves the splash open; only the result coming back
            // closes it, and RESULT_CANCELED is enough for that.
            assertFalse(retry.isFinishing());
            shadowOf(retry).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
            assertTrue(retry.isFinishing());
        } finally {
            ShareMuchClient.switchReleaseServer();
        }
    }

    private PopupWindow networkPopup() throws Exception {
        final Application app = m_App;
        // Remembers the current popup so the wait ends only on a newer one that is showing;
        // otherwise an old popup from an earlier step would end it at once.
        final PopupWindow before = shadowOf(app).getLatestPopupWindow();
        AppRun.waitFor("the network popup", () -> shadowOf(app).getLatestPopupWindow() != before
                && shadowOf(app).getLatestPopupWindow().isShowing());
        return shadowOf(app).getLatestPopupWindow();
    }

    @Test
    public void theGuidePagesTheServersIntrosAndShareMuchOpensHome() throws Exception {
        // A one-element array lets the callback store the response. A null response would leave
        // the wait below running until it gives up.
        final String[] json = new String[1];
        ShareMuchClient.get_intros(response -> json[0] = response);
        AppRun.waitFor("get_intros", () -> json[0] != null);
        // The app's own parser turns the response into the expected page count and titles.
        IntroResponse intros = ResponseParser.parseIntro(json[0]);

        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class,
                new Intent(m_App, UserGuideActivity.class)).setup().get();
        AppRun.settle();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.intro_switcher);
        assertEquals(intros.listItem.size(), pager.getAdapter().getCount());
        View page = null;
        for (int i = 0; i < intros.listItem.size(); i++) {
            // Jumps without smooth scrolling, then settles, so the pager's scroll offset already
            // sits on the page before shownPage looks for it.
            pager.setCurrentItem(i, false);
            AppRun.settle();
            page = shownPage(pager);
            assertEquals(intros.listItem.get(i).title,
                    ((TextView) page.findViewById(R.id.intro_title)).getText().toString());
            // "ShareMuch" only on the last page
            assertEquals(i == intros.listItem.size() - 1, page.findViewById(R.id.btn_sharemuch).isShown());
        }

        // page is the last page shown by the loop; an empty intro list would leave it null and
        // fail here.
        page.findViewById(R.id.btn_sharemuch).performClick();
        assertTrue(guide.isFinishing());
        assertTrue(m_App.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("guide_viewed", false));
        CategoryActivity home = AppRun.next(guide, CategoryActivity.class);
        // Without goaccount, home starts nothing further, unlike the Facebook path in the next
        // test.
        assertFalse(home.getIntent().hasExtra("goaccount"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void facebookOnTheGuideOpensHomeWithTheAccountScreenOnTop() throws Exception {
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class,
                new Intent(m_App, UserGuideActivity.class)).setup().get();
        AppRun.settle();
        // on a first run back is ignored: the guide is left only through its buttons
        guide.onBackPressed();
        assertFalse(guide.isFinishing());

        // The Facebook button is tapped on the page shown at start, without paging through to the
        // end.
        shownPage((ViewPager) guide.findViewById(R.id.intro_switcher)).findViewById(R.id.btn_facebook).performClick();
        assertTrue(guide.isFinishing());
        assertTrue(m_App.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("guide_viewed", false));
        CategoryActivity home = AppRun.next(guide, CategoryActivity.class);
        // goaccount set to true makes home start SettingAccountActivity on top of itself.
        assertTrue(home.getIntent().getBooleanExtra("goaccount", false));
        Intent account = shadowOf(home).getNextStartedActivity();
        assertNotNull(account);
        assertEquals(SettingAccountActivity.class.getName(), account.getComponent().getClassName());
    }

    /** The page the pager shows. */
    private static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager lays its pages side by side, so the shown page is the child whose left
            // edge equals the current scroll offset. The child index does not give the page
            // number, so the edge is compared instead; when no child lines up, the test fails.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }
}
