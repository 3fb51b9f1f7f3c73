/*
 * Drives the account screen, under Robolectric, through a Facebook sign-in, the listing and
 * unbinding of bound devices, and a refresh that fails. setUp starts the host through AppRun and
 * sets the Graph "me" reply. facebookLogsIn runs the SDK's LoginActivity up to its redirect and
 * hands the result back to the screen. GraphApi replaces Request.toHttpConnection, so that only a
 * single "me" request gets an answer. The screen's own calls go to the local ShareMuchServer,
 * while AppRun.device posts as other devices to set up and check server state. tearDown must stop
 * the server and clear the SDK session and the stored user, so that every test starts signed out.
 */
package com.fenrotix.ufiselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.LoginActivity;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.facebook.FbUtil;
import com.squareup.okhttp.Interceptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/**
 * The account screen. Facebook is a sign-in service that cannot be reached here: its login page
 * and its Graph API are played in the test (the redirect with a token that the login page gives,
 * and the JSON that graph.facebook.com/me gives); everything from there on is the app's and the
 * Facebook SDK's own code, and sd_bind, the device list and sd_unbind go to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.facebook.Request", shadows = AccountTest.GraphApi.class)
public class AccountTest {
    /**
     * The Facebook id that the Graph reply carries. The first test binds the PC to it, so the
     * server lists the PC under the same user the app signs in as.
     */
    private static final String FB_ID = "100000000000042";

    @Before
    public void setUp() throws Exception {
        AppRun.host();
        // Android grants INTERNET at install; the SDK's WebView login checks it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // The reply is reset in every setUp because the field is static and shared by the tests.
        // Setting it to null instead makes every Graph request throw.
        GraphApi.me = "{\"id\":\"" + FB_ID + "\",\"name\":\"Test User\"}";
    }

    @After
    public void tearDown() {
        // This class has a sandbox of its own (it shadows the SDK's Request): free the server's port
        // for the other sandboxes' AppRun, whose tests read their own server instance.
        AppRun.server.stop();
        // Nulling the field makes the next AppRun.server() create and start a new server instead
        // of returning this stopped one.
        AppRun.server = null;
        // the SDK keeps its first context and caches a signed-in session's token there: sign out for the next test
        if (com.facebook.Session.getActiveSession() != null)
            com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
        // Blanks the stored id and name so that no later test sees this test's user. The tests
        // read a signed-out id as "".
        SmartDeviceEx.updateFbUserInfo(RuntimeEnvironment.getApplication(), "", "", "");
    }

    /** J-18: log in with Facebook, see the bound devices, unbind the PC, then log this device out. */
    @Test
    public void facebookLoginBindsAndDevicesUnbind() throws Exception {
        // The nanoTime suffix gives an id that no earlier device on the server has. Otherwise the
        // later check that the PC left the bound list could match another test's device.
        String pc = "PC_" + System.nanoTime();
        // The PC is registered and then bound to FB_ID before the app signs in. After sign-in the
        // list therefore holds two rows: this device and the PC.
        AppRun.device(pc, "sd_register2", "moduleType", "PC_Windows", "deviceName", "Office PC");
        AppRun.device(pc, "sd_bind", "fbId", FB_ID, "fbName", "Test User");

        SettingAccountActivity account = open();
        // The click starts LoginActivity for a result; facebookLogsIn takes that intent from the
        // screen's shadow.
        account.findViewById(R.id.account_fb_login).performClick();
        facebookLogsIn(account);
        final ListView list = (ListView) account.findViewById(R.id.account_listView);
        // Two rows means the sign-in also bound this device, next to the PC bound beforehand.
        AppRun.waitFor("the bound devices", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2);
        assertEquals("Test User", ((TextView) account.findViewById(R.id.account_fb_name)).getText().toString());
        // Bind status 1 after sign-in; it must be 0 again after this device's own unbind below.
        assertEquals(1, SmartDeviceEx.getBindStatus());
        account.findViewById(R.id.btn_account).performClick();
        // While signed in, the account button starts an activity for a result carrying the owner
        // id as "user_id". The second test shows that it starts nothing when signed out.
        assertEquals(SmartDeviceEx.getOwnerId(), shadowOf(account).getNextStartedActivityForResult().intent.getStringExtra("user_id"));

        // Unbinding the PC's row must drop it from the list and, as the server itself reports,
        // from the bound devices.
        row(list, "Office PC").findViewById(R.id.account_unbind).performClick();
        AppRun.waitFor("the PC to go", () -> list.getChildCount() == 1);
        assertFalse(AppRun.device(SmartDeviceEx.getInstance().mDeviceID, "get_bind_device_list").toJSONString().contains(pc));

        // Unbinding this device's own row signs the app out: the login layout comes back, bind
        // status and id are reset and the SDK session is gone.
        row(list, SmartDeviceEx.getInstance().mDeviceID).findViewById(R.id.account_unbind).performClick();
        AppRun.waitFor("the logged-out view", () -> account.findViewById(R.id.account_fb_login_layout).getVisibility() == View.VISIBLE);
        assertEquals(0, SmartDeviceEx.getBindStatus());
        assertEquals("", SmartDeviceEx.getFbId());
        assertFalse(FbUtil.isFacebookLogin());
        // reduce keeps the last matching broadcast, so the newest badge count is checked. get()
        // throws when none was sent, which fails the test.
        Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals(0, badge.getIntExtra("badge_count", -1));
        // Asked as this device, the server must no longer list its own id.
        assertFalse(AppRun.device(SmartDeviceEx.getInstance().mDeviceID, "get_bind_device_list").toJSONString()
                .contains(SmartDeviceEx.getInstance().mDeviceID));
    }

    /** When Facebook gives no user (its Graph request fails), the stored user is blanked and nothing is bound. */
    @Test
    public void loginWithoutAFacebookUserBindsNothing() throws Exception {
        // With no reply set, GraphApi throws for every request, so the SDK's "me" request fails.
        GraphApi.me = null;
        // A stale user is stored first, so the wait below proves the id was blanked and not merely
        // never set.
        SmartDeviceEx.updateFbUserInfo(RuntimeEnvironment.getApplication(), "stale", "Someone Else", "");
        SettingAccountActivity account = open();
        account.findViewById(R.id.account_fb_login).performClick();
        facebookLogsIn(account);
        AppRun.waitFor("Facebook's answer", () -> "".equals(SmartDeviceEx.getFbId()));
        // Lets anything still in flight after the blanking finish, so the assertions see the final
        // state.
        AppRun.settle();
        assertEquals(0, SmartDeviceEx.getBindStatus());
        assertEquals(View.VISIBLE, account.findViewById(R.id.account_fb_login_layout).getVisibility());
        account.findViewById(R.id.btn_account).performClick();
        // Null: signed out, the account button starts no activity.
        assertNull(shadowOf(account).getNextStartedActivityForResult());
        assertFalse(AppRun.device(SmartDeviceEx.getInstance().mDeviceID, "get_bind_device_list").toJSONString()
                .contains(SmartDeviceEx.getInstance().mDeviceID));
    }

    /** A refresh of the shown device list that cannot reach the server empties the list, and the list view is told. */
    @Test
    public void aFailedRefreshEmptiesTheShownList() throws Exception {
        // Keeps the controller rather than using open(), because the test later drives the
        // screen's lifecycle through it.
        ActivityController<SettingAccountActivity> controller = Robolectric.buildActivity(SettingAccountActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingAccountActivity.class)).setup();
        AppRun.settle();
        controller.get().findViewById(R.id.account_fb_login).performClick();
        facebookLogsIn(controller.get());
        final ListView list = (ListView) controller.get().findViewById(R.id.account_listView);
        // One row: only this device is bound, since nothing else is bound to FB_ID in this test.
        AppRun.waitFor("the bound device", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 1);
        // interceptors() is the client's own list, so adding to it makes every later call through
        // the client throw the IOException.
        List<Interceptor> network = AppRun.client().interceptors();
        Interceptor down = chain -> { throw new IOException("the network is down"); };
        network.add(down);
        try {
            // Restart and resume is the path on which the screen refreshes its device list; settle
            // waits until the failed call has come back.
            controller.pause().stop().restart().start().resume();   // the user comes back to the screen: it refreshes
            AppRun.settle();
        } finally {
            // Removed in finally, so the interceptor never outlives this block, even when a
            // lifecycle call throws.
            network.remove(down);
        }
        // The adapter holds no device after the failed refresh.
        assertEquals(0, list.getAdapter().getCount());
        // ListView.getCount reports what the adapter said at its last change notice, so 0 here
        // means notifyDataSetChanged was called.
        assertEquals(0, list.getCount());   // the list view was told: it keeps no row of the emptied list
    }

    /**
     * Builds the screen through create, start and resume, then settles so its first server
     * requests have answered.
     */
    private static SettingAccountActivity open() throws Exception {
        SettingAccountActivity account = Robolectric.buildActivity(SettingAccountActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingAccountActivity.class)).setup().get();
        AppRun.settle();
        return account;
    }

    /**
     * Facebook's login page: the SDK's LoginActivity shows it in a WebDialog, and Facebook ends it
     * by redirecting to fbconnect://success with the access token. LoginActivity's result goes
     * back to the screen that started it.
     */
    private static void facebookLogsIn(Activity from) throws Exception {
        // The intent the screen started for a result; it is also the request intent that
        // receiveResult matches below.
        Intent login = shadowOf(from).getNextStartedActivityForResult().intent;
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, login);
        shadowOf(controller.get()).setCallingPackage(from.getPackageName());   // Android sets it for startActivityForResult
        LoginActivity activity = controller.setup().get();
        // The WebDialog's WebView is not reachable by id, so the latest dialog's view tree is
        // searched for it.
        WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Calls the SDK's WebViewClient as the page's redirect would, with the token and expiry in
        // the fragment; the SDK then sets LoginActivity's result.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success#access_token=TEST-TOKEN&expires_in=5183999");
        // Hands LoginActivity's result code and intent to the screen, as Android does when the
        // login ends.
        shadowOf(from).receiveResult(login, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    /**
     * Depth-first search in child order that returns the first WebView, or null when there is
     * none. For a view that is not a ViewGroup the loop condition fails at once.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView)
            return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** The row of the device list that shows {@code name} (a device without a name shows its id). */
    private static View row(ListView list, String name) {
        // Only rows laid out as children are searched, so a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.account_device_name)).getText().toString()))
                return row;
        }
        // Fails the test, naming the device whose row is missing.
        throw new AssertionError("no device " + name);
    }

    /** graph.facebook.com: answers the "me" request with {@link #me}; nothing else is reachable. */
    @Implements(value = Request.class, isInAndroidSdk = false)
    public static class GraphApi {
        /**
         * Static, so a test that changes it affects the following ones unless setUp sets it again.
         */
        static String me;

        @Implementation
        protected static HttpURLConnection toHttpConnection(RequestBatch requests) throws Exception {
            // Anything but exactly one request for the path "me", with a reply set, throws as an
            // unreachable host would. A batch of two requests fails even if one of them is "me".
            if (me == null || requests.size() != 1 || !"me".equals(requests.get(0).getGraphPath()))
                throw new FacebookException("graph.facebook.com is not reachable here");
            final byte[] body = me.getBytes("UTF-8");
            // An in-memory connection that answers 200 with the reply bytes. connect and
            // disconnect do nothing, so no socket is ever opened.
            return new HttpURLConnection(new URL("https://graph.facebook.com/me")) {
                @Override public int getResponseCode() { return 200; }
                @Override public InputStream getInputStream() { return new ByteArrayInputStream(body); }
                @Override public void connect() {}
                @Override public void disconnect() {}
                @Override public boolean usingProxy() { return false; }
            };
        }
    }
}
