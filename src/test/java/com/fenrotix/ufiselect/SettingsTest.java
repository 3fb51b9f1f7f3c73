/*
 * Checks SettingActivity against the server returned by AppRun.host(): saved choices, feedback
 * sent as a customer-service message, the about, fan page and intro links, and behaviour that
 * depends on what the server returns at registration. Tests that change static ShareMuchServer
 * fields call start() to rerun the SplashActivity registration, so the app picks up the new
 * values, then open() a fresh settings screen. A finally block always restores those fields and
 * the server choice, because they are static and would otherwise leak into later tests. Popups and
 * toasts are read through Robolectric's shadows, and asynchronous replies are awaited with
 * AppRun.waitFor or AppRun.settle.
 */
package com.fenrotix.ufiselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenrotix.common.UfiSelectApplication;
import com.fenrotix.stubserver.ShareMuchServer;
import com.fenrotix.ufiselect.api.ShareMuchClient;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The server instance; its customerService list records every feedback message received, in
     * order.
     */
    private ShareMuchServer m_Server;

    @Before
    public void setUp() throws Exception {
        m_Server = AppRun.host();
    }

    /** J-17: the user sets play mode and switches, sends feedback and opens about, fan page and intro. */
    @Test
    public void settingsKeepChoicesAndSendFeedback() throws Exception {
        SettingActivity setting = open();
        // play_mode_3 stores PLAY_MODE_CONTINUE; a single click on each switch leaves it false, so
        // both switches start on.
        setting.findViewById(R.id.play_mode_3).performClick();
        setting.findViewById(R.id.enable_video_continue).performClick();
        setting.findViewById(R.id.enable_gcm).performClick();
        assertEquals(SettingActivity.PLAY_MODE_CONTINUE, SettingActivity.getSettingPlayModeValue(setting));
        assertFalse(SettingActivity.getSettingVideoPlayContinue(setting));
        assertFalse(SettingActivity.getSettingPushNotification(setting));

        // Counts the messages already recorded, so the check below works whatever earlier tests
        // sent.
        int sent = m_Server.customerService.size();
        setting.findViewById(R.id.feedback).performClick();
        View window = popup().getContentView();
        ((EditText) window.findViewById(R.id.dialog_msg_text)).setText("Please add more music.");
        window.findViewById(R.id.dialog_msg_btn_ok).performClick();
        // Sending is asynchronous; the wait ends when exactly one new message has arrived.
        AppRun.waitFor("the feedback", () -> m_Server.customerService.size() == sent + 1);
        assertEquals("Please add more music.", m_Server.customerService.get(sent).get("msg"));
        AppRun.settle();
        // The app's toast uses a custom view, so the text is read from its text view instead of
        // from the toast's text.
        assertEquals(setting.getString(R.string.feedback_success),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.dialog_autodismisstext_text)).getText().toString());

        setting.findViewById(R.id.about).performClick();
        assertTrue(((TextView) popup().getContentView().findViewById(R.id.app_version)).getText().toString().startsWith("1.0"));
        setting.findViewById(R.id.fanpage).performClick();
        // The fan page opens as a view intent whose data is the page URL.
        assertEquals("https://www.facebook.com/100000000000001", shadowOf(setting).getNextStartedActivity().getDataString());
        setting.findViewById(R.id.introduction).performClick();
        // The intro screen receives fromSetting as true.
        assertTrue(shadowOf(setting).getNextStartedActivity().getBooleanExtra("fromSetting", false));
    }

    /** The background play row is there only when sd_register2 allows background play. */
    @Test
    public void backgroundPlayRowOnlyWhenTheServerAllowsIt() throws Exception {
        // backgroundPlayStatus is static on the server class, so the finally block resets it to 0
        // for other tests.
        try {
            ShareMuchServer.backgroundPlayStatus = 1;
            // The status is read at registration, so the app restarts before the settings screen
            // is opened.
            start();
            SettingActivity setting = open();
            assertEquals(View.VISIBLE, setting.findViewById(R.id.play_backgroud_layout).getVisibility());
            setting.findViewById(R.id.enable_play_backgroud).performClick();
            // One click switches background play off, so it starts on.
            assertFalse(SettingActivity.getSettingBackgroupPlay(setting));

            ShareMuchServer.backgroundPlayStatus = 0;
            start();
            setting = open();
            assertEquals(View.GONE, setting.findViewById(R.id.play_backgroud_layout).getVisibility());
            // With status 0 both the row and its title are hidden.
            assertEquals(View.GONE, setting.findViewById(R.id.enable_play_backgroud_title).getVisibility());
        } finally {
            ShareMuchServer.backgroundPlayStatus = 0;
        }
    }

    /** OK stays off while the feedback text is empty or blank, so a tap sends nothing. */
    @Test
    public void emptyFeedbackIsNotSent() throws Exception {
        SettingActivity setting = open();
        int sent = m_Server.customerService.size();
        setting.findViewById(R.id.feedback).performClick();
        View window = popup().getContentView();
        View ok = window.findViewById(R.id.dialog_msg_btn_ok);
        // tap sends real touch events; while OK is disabled they produce no click.
        tap(ok);
        ((EditText) window.findViewById(R.id.dialog_msg_text)).setText("   ");
        tap(ok);
        AppRun.settle();
        assertFalse(ok.isEnabled());
        assertTrue(popup().isShowing());
        // No message reached the server and the popup is still showing.
        assertEquals(sent, m_Server.customerService.size());
    }

    /**
     * With update method 1 the update button checks the stand-in server's update XML and tells of a
     * newer version or of none; with method 0 it opens the market page and rating is on.
     */
    @Test
    public void updateFollowsTheServersUpdateMethod() throws Exception {
        try {
            // Method 1 is the update check; with it the rating row gets no click listener.
            ShareMuchServer.appUpdateMethod = 1;
            start();
            SettingActivity setting = open();
            assertFalse(setting.findViewById(R.id.rating).hasOnClickListeners());
            setting.findViewById(R.id.update).performClick();
            // The check is asynchronous, so the dialog is awaited before it is read.
            AppRun.waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The version offered is 2.0, matching updateVersionCode 2, which the finally block
            // restores.
            assertEquals("Version 2.0 is available", shadowOf(dialog).getTitle().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppRun.settle();
            // The positive button opens the package file served by the host.
            assertEquals(System.getProperty("sharemuch.host") + "/app.apk", shadowOf(setting).getNextStartedActivity().getDataString());

            // With version code 1 nothing is newer, so a toast appears and no new dialog is shown.
            ShareMuchServer.updateVersionCode = 1;
            setting.findViewById(R.id.update).performClick();
            AppRun.waitFor("the no-update toast", () -> "You have the latest version.".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());

            // Method 0 sends the update button to the market page for this package and gives
            // rating a click listener.
            ShareMuchServer.appUpdateMethod = 0;
            start();
            setting = open();
            setting.findViewById(R.id.update).performClick();
            assertEquals("market://details?id=" + setting.getPackageName(), shadowOf(setting).getNextStartedActivity().getDataString());
            assertTrue(setting.findViewById(R.id.rating).hasOnClickListeners());
        } finally {
            ShareMuchServer.updateVersionCode = 2;
            ShareMuchServer.appUpdateMethod = 1;
        }
    }

    /** Five taps switch to the test server and report "demo"; five more lead back to release. */
    @Test
    public void serverSwitchGoesToTheTestServerAndBack() throws Exception {
        SettingActivity setting = open();
        View hidden = setting.findViewById(R.id.switch_server);
        try {
            // Five clicks on the hidden view switch the server; five more switch it back.
            for (int i = 0; i < 5; i++)
                hidden.performClick();
            assertEquals("demo", ShareMuchClient.getServerStatus());
            assertEquals("切換 Test Server", ShadowToast.getTextOfLatestToast());
            // The private SERVER_URL field holds the chosen server's base.
            assertTrue(serverUrl().startsWith("https://www.vendor.example:5569/"));
            for (int i = 0; i < 5; i++)
                hidden.performClick();
            assertEquals("release", ShareMuchClient.getServerStatus());
            assertEquals("切換 Release Server", ShadowToast.getTextOfLatestToast());
            assertEquals(System.getProperty("sharemuch.host") + "/ufiselect/", serverUrl());
        } finally {
            // Puts the release server back even when an assertion fails, so later tests keep using
            // the host.
            ShareMuchClient.switchReleaseServer();
        }
    }

    /** A new start of the app: SplashActivity registers with sd_register2 and goes on. */
    private static void start() throws Exception {
        ((UfiSelectApplication) RuntimeEnvironment.getApplication()).setIsLoad(false);
        // Clearing the load flag makes the splash run as on a fresh start; once it starts its next
        // screen, the registration reply has been handled.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)).setup().get();
        AppRun.waitFor("the registration", () -> shadowOf(splash).getNextStartedActivity() != null);
    }

    /**
     * performClick would run the listener whatever the enabled state; touch events go through the
     * view's own enabled check.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, which the view reads as one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static String serverUrl() throws Exception {
        // SERVER_URL is private and static, so it is read by reflection with a null instance.
        Field field = ShareMuchClient.class.getDeclaredField("SERVER_URL");
        field.setAccessible(true);
        return (String) field.get(null);
    }

    private static SettingActivity open() throws Exception {
        // settle lets the screen's start-up requests finish before the test reads it.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)).setup().get();
        AppRun.settle();
        return setting;
    }

    private static PopupWindow popup() {
        // The most recently shown popup window in the application.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
