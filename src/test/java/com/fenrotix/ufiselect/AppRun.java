package com.fenrotix.ufiselect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.fenrotix.stubserver.ShareMuchServer;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.squareup.okhttp.OkHttpClient;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: runs the app as Android would under Robolectric. It starts the stand-in ShareMuch
 * server on the port that sharemuch.host names (the pom sets it), runs the main looper until the
 * app's network callbacks have arrived, and follows the activities the app starts.
 */
public final class AppRun {
    public static ShareMuchServer server;

    private AppRun() {}

    /**
     * The host for one test: the stand-in server, and the running-task list that Android keeps
     * and Robolectric leaves empty (the app reads its top and base activity).
     */
    public static ShareMuchServer host() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        final List<Activity> task = new ArrayList<Activity>();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            void top(Activity activity) {
                task.remove(activity);
                task.add(activity);
                update();
            }

            void update() {
                ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
                if (!task.isEmpty()) {
                    info.baseActivity = task.get(0).getComponentName();
                    info.topActivity = task.get(task.size() - 1).getComponentName();
                }
                shadowOf(manager).setTasks(task.isEmpty() ? new ArrayList<ActivityManager.RunningTaskInfo>()
                        : Collections.singletonList(info));
            }

            @Override public void onActivityCreated(Activity activity, Bundle state) { top(activity); }
            @Override public void onActivityResumed(Activity activity) { top(activity); }
            @Override public void onActivityDestroyed(Activity activity) { task.remove(activity); update(); }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        });
        return server();
    }

    /** Starts the stand-in server once; the app reaches it through sharemuch.host. */
    public static ShareMuchServer server() throws Exception {
        if (server == null) {
            server = new ShareMuchServer();
            try {
                server.start(URI.create(System.getProperty("sharemuch.host")).getPort());
            } catch (BindException e) {
                // another sandbox of this run already serves that port
            }
        }
        return server;
    }

    /** Runs the main looper, advancing its clock, until no request is in flight and nothing is due. */
    public static void settle() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (busy()) {
                quiet = 0;
                Thread.sleep(10);
            } else {
                quiet++;
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
        }
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** The activity that {@code from} started last, created and resumed with the intent it was started with. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started from " + from, intent != null);
        assertTrue("started " + intent.getComponent() + ", not " + expected.getName(),
                expected.getName().equals(intent.getComponent().getClassName()));
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        settle();
        return activity;
    }

    private static boolean busy() throws Exception {
        Field field = ShareMuchClient.class.getDeclaredField("m_OkHttpClient");
        field.setAccessible(true);
        OkHttpClient client = (OkHttpClient) field.get(null);
        return client != null && client.getDispatcher().getRunningCallCount() + client.getDispatcher().getQueuedCallCount() > 0;
    }
}
