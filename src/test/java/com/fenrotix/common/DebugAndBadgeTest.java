/*
 * Tests two app features through what can be seen from outside. Debug broadcasts switch the app's
 * debug log, read back from Robolectric's log capture. An unread mail count pushed to the app
 * reaches a launcher as a badge broadcast. tearDown puts back verbose logging and bind status 0,
 * so every test starts from the same state.
 */
package com.fenrotix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.fenrotix.ufiselect.AppRun;
import com.fenrotix.ufiselect.PushTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugAndBadgeTest {
    @Before
    public void setUp() throws Exception {
        AppRun.host();
    }

    @After
    public void tearDown() {
        Debug.setDebugLevel(Log.VERBOSE);
        SmartDeviceEx.setBindStatus(RuntimeEnvironment.getApplication(), 0);
    }

    /** What the app logged at debug level since the last clear (Debug logs everything under one tag). */
    private static boolean logged(String text) {
        // Only DEBUG items under the app's log tag count; the same text at other levels is
        // ignored.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Sharemuch"))
            if (item.type == Log.DEBUG && item.msg.contains(text))
                return true;
        return false;
    }

    /** As the developer sends it: adb shell am broadcast -a ACTION -p com.fenrotix.ufiselect */
    private static void adbBroadcast(String action) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage makes the broadcast go only to this app, as -p does on the command line.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        // settle is called so the receiver has run before the test checks the log.
        AppRun.settle();
    }

    @Test
    public void debugBroadcastsSwitchTheAppsDebugLog() throws Exception {
        adbBroadcast("com.fenrotix.disable.log");
        assertTrue(logged("DebugReceiver: disable log"));
        // Cleared so the setBadge check sees only lines written after logging was turned off.
        ShadowLog.clear();
        BadgeUtil.setBadge(RuntimeEnvironment.getApplication(), 2);
        assertFalse("debug lines are dropped once logging is off", logged("setBadge"));

        adbBroadcast("com.fenrotix.enable.log");
        // No clear is needed here, since the earlier setBadge line was dropped, so a match can
        // only come from the call below.
        assertTrue(logged("DebugReceiver: enable log"));
        BadgeUtil.setBadge(RuntimeEnvironment.getApplication(), 2);
        assertTrue("debug lines are back once logging is on", logged("setBadge"));
    }

    @Test
    public void unreadMailCountReachesTheLaunchersBadge() throws Exception {
        final List<Intent> launcher = new ArrayList<Intent>();
        // a launcher that shows badges listens for this broadcast
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                launcher.add(intent);
            }
        }, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        // The pushes are checked with bind status 1, and tearDown sets it back to 0.
        SmartDeviceEx.setBindStatus(RuntimeEnvironment.getApplication(), 1);

        // The third argument is the count text, which the assertions below read back as the badge
        // count.
        PushTest.push("mailboxUpdate", "You have 5 new messages", "5");
        assertEquals(1, launcher.size());
        assertEquals(5, launcher.get(0).getIntExtra("badge_count", -1));
        assertEquals("com.fenrotix.ufiselect", launcher.get(0).getStringExtra("badge_count_package_name"));
        assertEquals("com.fenrotix.ufiselect.SplashActivity", launcher.get(0).getStringExtra("badge_count_class_name"));

        PushTest.push("mailboxUpdate", "All read", "");
        // The second push gives the launcher's second intent, and empty count text gives 0.
        assertEquals("a count that is no number clears the badge", 0, launcher.get(1).getIntExtra("badge_count", -1));
    }
}
