/*
 * Checks the crash path from start to end under Robolectric. A crash on a worker thread must leave
 * one .stacktrace file in the app's files directory while the handler installed before the app
 * still runs. The next onCreate must send that file as a report to AppRun.server and delete it.
 * setUp calls AppRun.host before each test.
 */
package com.fenrotix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.fenrotix.ufiselect.AppRun;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    @Before
    public void setUp() throws Exception {
        AppRun.host();
    }

    private static String[] traces() {
        // Counts only files ending in .stacktrace; other files in the directory are ignored.
        return RuntimeEnvironment.getApplication().getFilesDir().list((dir, name) -> name.endsWith(".stacktrace"));
    }

    @Test
    public void aCrashIsReportedAtTheNextStart() throws Exception {
        final UfiSelectApplication app = (UfiSelectApplication) RuntimeEnvironment.getApplication();
        // The handler is JVM-wide, so it is saved here and restored in finally for the tests that
        // follow.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] killed = {null};
        try {
            // Android's runtime handler (it ends the process) is in place before the app starts;
            // Robolectric has none, so the test puts one there and starts the app over it
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> killed[0] = e);
            app.onCreate();

            final IllegalStateException crash = new IllegalStateException("crash in a worker thread");
            Thread worker = new Thread(() -> { throw crash; });
            worker.start();
            // join makes sure the handlers have run before the checks.
            worker.join();
            assertSame("the process still ends on the crash", crash, killed[0]);
            assertEquals(1, traces().length);

            // Reports from earlier tests may already be there, so the new one is found by index.
            int reports = AppRun.server.crashReports.size();
            app.onCreate();  // the next start
            // The report does not arrive at once, so the test waits until the count has grown and
            // the file is gone.
            AppRun.waitFor("the crash report", () -> AppRun.server.crashReports.size() > reports && traces().length == 0);
            Map<String, String> report = AppRun.server.crashReports.get(reports);
            assertEquals("com.fenrotix.ufiselect", report.get("package_name"));
            assertEquals("1.0", report.get("package_version"));
            assertEquals(Build.MODEL, report.get("phone_model"));
            assertEquals(Build.VERSION.RELEASE, report.get("os_version"));
            assertEquals(SmartDeviceEx.getInstance().mDeviceID, report.get("deviceId"));
            assertTrue(report.get("stacktrace"), report.get("stacktrace").startsWith("java.lang.IllegalStateException: crash in a worker thread"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
