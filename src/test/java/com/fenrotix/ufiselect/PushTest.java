/*
 * Delivers GCM messages to the app's receiver as ordered broadcasts and checks what each status
 * does. mailboxUpdate notifies only while the device is bound, broadcast swaps the home carousel
 * adapter without a notice, deviceUnbind shows a dialog and then restarts at the splash, update
 * posts nothing, and other statuses notify unless the settings turn notifications off.
 * Notifications are read from Robolectric's shadow NotificationManager. tearDown sets the bind
 * status back to 0, so every test starts unbound, which whichPushesNotify relies on.
 */
package com.fenrotix.ufiselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.PagerAdapter;
import android.widget.TextView;

import com.fenrotix.common.SmartDeviceEx;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Before
    public void setUp() throws Exception {
        AppRun.host();
    }

    @After
    public void tearDown() {
        SmartDeviceEx.setBindStatus(RuntimeEnvironment.getApplication(), 0);
    }

    /**
     * A GCM message as Google Play services delivers it: an ordered broadcast to the app's receiver.
     * (Robolectric registers the manifest's filter without its category, so the intent names the receiver.)
     */
    public static void push(String status, String message, String badge) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package category matches the manifest filter, and the explicit class name reaches
        // the receiver despite Robolectric dropping that category.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setClassName(app.getPackageName(), "com.fenrotix.ufiselect.gcm.GcmBroadcastReceiver")
                .putExtra("status", status).putExtra("message", message);
        // With a null badge the extra is left out entirely instead of being sent as null.
        if (badge != null)
            gcm.putExtra("badge", badge);
        app.sendOrderedBroadcast(gcm, null);
        // Settling lets the receiver and the work it starts finish before the caller asserts.
        AppRun.settle();
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void mailPushNotifiesAndTheNotificationOpensTheApp() throws Exception {
        CategoryActivity home = AppRun.home();
        // Mail notifies only while bound; whichPushesNotify shows that the unbound case posts
        // nothing.
        SmartDeviceEx.setBindStatus(home, 1);  // logged in with Facebook
        push("mailboxUpdate", "You have 3 new messages", "3");

        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Sharemuch", shadowOf(notification).getContentTitle());
        assertEquals("You have 3 new messages", shadowOf(notification).getContentText());

        // Sending the content intent records the started activity on the application's shadow.
        notification.contentIntent.send();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("Notification", false));
        assertEquals("mailboxUpdate", open.getStringExtra("status"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, open).setup().get();
        // Opened from a notification, the splash finishes at once and moves on to home.
        assertTrue(splash.isFinishing());
        AppRun.next(splash, CategoryActivity.class);
    }

    @Test
    public void hotListPushReloadsTheHomeCarousel() throws Exception {
        CategoryActivity home = AppRun.home();
        PagerAdapter before = home.m_ViewPager.getAdapter();
        push("broadcast", "Hot list message", null);
        assertNotSame(before, home.m_ViewPager.getAdapter());
        // The carousel gets a new adapter holding the same number of pages.
        assertEquals(before.getCount(), home.m_ViewPager.getAdapter().getCount());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void unbindPushShowsTheDialogThenRestartsTheSplash() throws Exception {
        CategoryActivity home = AppRun.home();
        // another installed app sending the same broadcast is not heard
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(home.getPackageManager()).installPackage(other);
        // The same action, sent from another package's context, must raise no dialog.
        home.createPackageContext(other.packageName, 0).sendBroadcast(
                new Intent(BaseActivity.GCM_UNBIND).putExtra("message", "Log in again at example.com"));
        AppRun.settle();
        assertNull(AppRun.window(R.id.dialog_select_text));

        push("deviceUnbind", "This device was unbound from your account", null);

        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("This device was unbound from your account",
                ((TextView) dialog.findViewById(R.id.dialog_select_text)).getText().toString());
        // The right button dismisses the dialog, finishes home and starts the splash again.
        dialog.findViewById(R.id.dialog_select_right).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(home.isFinishing());
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
        AppRun.next(splash, CategoryActivity.class);
    }

    @Test
    public void whichPushesNotify() throws Exception {
        push("mailboxUpdate", "Mail for a device nobody is logged in on", "1");
        assertTrue("no mail notice while unbound", notifications().isEmpty());

        push("update", "A new version", null);
        assertTrue(notifications().isEmpty());

        push("follow", "Alice Chen follows you", null);
        push("like", "Alice Chen likes your bookmark", null);
        // Two pushes leave a single notification showing the latest text, so each notice replaces
        // the one before.
        assertEquals("one notice at a time, the latest", 1, notifications().size());
        assertEquals("Alice Chen likes your bookmark", shadowOf(notifications().get(0)).getContentText());
        assertEquals("like", shadowOf(notifications().get(0).contentIntent).getSavedIntent().getStringExtra("status"));

        // Notifications are switched off in the "setting" preferences, and cancelAll clears the
        // earlier notice, so the check after the next push sees only that push.
        RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("notification", false).commit();
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        push("follow", "Bob Lin follows you", null);
        assertTrue("push notifications switched off in the settings", notifications().isEmpty());
    }
}
