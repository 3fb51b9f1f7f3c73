/*
 * Shared helpers that run the app under Robolectric against the local ShareMuchServer. A test
 * calls host() first: it clears two event-bus singletons by reflection, mirrors the living
 * activities into ActivityManager's task list, and starts the server through server(). settle and
 * waitFor drive the main looper; settle asks busy(), which reads the dispatcher of the OkHttp
 * client that ShareMuchClient holds, whether requests are still out. next, open, back, home and
 * register build on these to follow screens. device, reply and window let a test act as another
 * device, capture one reply, or find a view in a popup window.
 */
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
    /**
     * Static, so every test class in a sandbox shares one server; a test that stops it must also
     * null it.
     */
    public static ShareMuchServer server;

    private AppRun() {}

    /**
     * The host for one test: the stand-in server, and the running-task list that Android keeps
     * and Robolectric leaves empty (the app reads its top and base activity).
     */
    public static ShareMuchServer host() throws Exception {
        // Robolectric also empties the main looper between tests, dropping a bus's pending delivery
        // message while the bus still counts it as sent, so that bus never delivers to the main
        // thread again: start each test with new buses, as a new process does.
        for (String[] bus : new String[][] {{"com.fenrotix.ufiselect.eventbus.EventManager", "m_MessageEventBus"},
                {"com.fenrotix.ufiselect.mediaplayer.MediaPlayerEventBus", "m_MediaPlayerEventBus"}}) {
            // bus[0] names the class and bus[1] its static field. Setting that field to null drops
            // the bus instance of the previous test.
            Field instance = Class.forName(bus[0]).getDeclaredField(bus[1]);
            // Lets the reflective write reach the field whatever its access.
            instance.setAccessible(true);
            instance.set(null, null);
        }
        final Application app = RuntimeEnvironment.getApplication();
        final ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Ordered base first and top last; only the callbacks below change it.
        final List<Activity> task = new ArrayList<Activity>();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Removing before adding moves an activity already in the list to the top without a
            // duplicate. For example, [Splash, Home] becomes [Home, Splash] when Splash resumes.
            void top(Activity activity) {
                task.remove(activity);
                task.add(activity);
                update();
            }

            // Republishes the whole task: one entry with base and top, or an empty list once no
            // activity is alive.
            void update() {
                ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
                if (!task.isEmpty()) {
                    info.baseActivity = task.get(0).getComponentName();
                    info.topActivity = task.get(task.size() - 1).getComponentName();
                }
                // setTasks replaces the list every time, so getRunningTasks reflects only the
                // latest change.
                shadowOf(manager).setTasks(task.isEmpty() ? new ArrayList<ActivityManager.RunningTaskInfo>()
                        : Collections.singletonList(info));
            }

            @Override public void onActivityCreated(Activity activity, Bundle state) { top(activity); }
            @Override public void onActivityResumed(Activity activity) { top(activity); }
            // Only destruction takes an activity out; pause and stop leave the order as it is.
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
        // Only the first call creates the server; later calls return the same object, even one
        // whose start failed.
        if (server == null) {
            server = new ShareMuchServer();
            // On BindException the object stays unstarted, and the app's requests reach whichever
            // server already holds the port.
            try {
                // The port is taken from the sharemuch.host system property, the same base URL the
                // app and device() use.
                server.start(URI.create(System.getProperty("sharemuch.host")).getPort());
            } catch (BindException e) {
                // another sandbox of this run already serves that port
            }
        }
        return server;
    }

    /** Runs the main looper, advancing its clock, until no request is in flight and nothing is due. */
    public static void settle() throws Exception {
        // A wall-clock cap: after 15 s the loop simply ends, without failing.
        long end = System.currentTimeMillis() + 15000;
        // Counts passes in a row with nothing in flight. Three are needed because a response
        // delivered in one pass may queue the next call, which resets the count to 0.
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            // Runs what is due now on the main thread without moving the looper's clock.
            shadowOf(Looper.getMainLooper()).idle();
            if (busy()) {
                quiet = 0;
                // The real sleep gives OkHttp's worker threads time to finish their calls.
                Thread.sleep(10);
            } else {
                quiet++;
                // Moving the clock 100 ms lets delayed posts run too, so a timer-driven request
                // counts as busy on the next pass.
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
        }
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Unlike settle, this fails the test when the 10 s pass.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before every step, so one already true returns without running
        // the looper.
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each pass moves the looper clock 50 ms but sleeps only 10 ms of real time, so ten
            // seconds can cover far more than ten seconds of app time.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** The activity that {@code from} started last, created and resumed with the intent it was started with. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        // getNextStartedActivity removes the intent from the queue, so a second call looks at the
        // activity started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started from " + from, intent != null);
        assertTrue("started " + intent.getComponent() + ", not " + expected.getName(),
                expected.getName().equals(intent.getComponent().getClassName()));
        // setup runs create, start and resume; settle then lets the new screen's first requests
        // answer.
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        settle();
        return activity;
    }

    /** As next(), with from paused first, as Android pauses the activity another one starts over. */
    public static <T extends Activity> T open(Activity from, Class<T> expected) throws Exception {
        // Pauses from first, as Android does before the new screen shows, so the code from runs in
        // onPause has run when next() continues.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        return next(from, expected);
    }

    /** Back from a finished activity to the one that started it for a result: the result is delivered, then to resumes. */
    public static void back(Activity finished, Activity to) throws Exception {
        // Fails unless the activity has called finish.
        assertTrue(finished + " has not finished", finished.isFinishing());
        // The result is delivered before resume, the order in which Android calls onActivityResult
        // and onResume.
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(to);
        settle();
    }

    /** Makes one ShareMuchClient call (given the listener to pass on) and returns the server's reply text. */
    public static String reply(java.util.function.Consumer<com.fenrotix.common.IHttpPostListener> call) throws Exception {
        // Stays null until onResponse runs, so a listener that is never called, or is called with
        // null, times out the wait.
        final java.util.concurrent.atomic.AtomicReference<String> text = new java.util.concurrent.atomic.AtomicReference<String>();
        call.accept(new com.fenrotix.common.IHttpPostListener() {
            @Override public void onResponse(String response) { text.set(response); }
        });
        waitFor("the server's reply", () -> text.get() != null);
        return text.get();
    }

    /**
     * Launches the app as a returning user does (guide already seen): the splash registers with
     * the server and opens home, returned once home has built its category list.
     */
    public static CategoryActivity home() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // guide_viewed makes the launch skip the guide. commit writes at once, so the splash reads
        // it when it is built on the next line.
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("guide_viewed", true).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // peek leaves the intent queued so that next() can consume it.
        waitFor("home", () -> shadowOf(splash).peekNextStartedActivity() != null);
        final CategoryActivity home = next(splash, CategoryActivity.class);
        // The category list's adapter exists only once home has built its list, which is why it
        // serves as the ready signal.
        waitFor("the category list", () -> ((android.widget.ListView) home.findViewById(R.id.category_listview)).getAdapter() != null);
        return home;
    }

    /** A launch up to the splash's next screen: this device is registered (sd_register2); returns its user id. */
    public static String register() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        waitFor("the registration", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // The owner id the app now holds; the splash itself is left as it is.
        return com.fenrotix.common.SmartDeviceEx.getOwnerId();
    }

    /**
     * Another device, i.e. another user: one form POST straight to the server as the app sends it
     * (deviceId and its hash, then the fields); returns the reply's "response" object.
     */
    public static net.minidev.json.JSONObject device(String deviceId, String script, String... form) throws Exception {
        // The body starts with deviceId and its calcHash value, then takes form as name, value
        // pairs; names are not encoded, values are. For example, "fbId", "42" appends &fbId=42. An
        // odd-length form throws ArrayIndexOutOfBoundsException.
        StringBuilder body = new StringBuilder("deviceId=" + java.net.URLEncoder.encode(deviceId, "UTF-8")
                + "&h=" + com.fenrotix.common.SmartDevice.calcHash(deviceId));
        for (int i = 0; i < form.length; i += 2)
            body.append('&').append(form[i]).append('=').append(java.net.URLEncoder.encode(form[i + 1], "UTF-8"));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                System.getProperty("sharemuch.host") + "/ufiselect/" + script + ".php").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // The "\\A" delimiter makes next() return the whole body as one token.
        String text = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        c.disconnect();
        // Only the reply's "response" member is returned; a reply that is not a JSON object throws
        // ClassCastException.
        return (net.minidev.json.JSONObject) ((net.minidev.json.JSONObject) net.minidev.json.JSONValue.parse(text)).get("response");
    }

    /** The shown view with this id in the newest window holding one (popups and dialogs have windows of their own). */
    public static android.view.View window(int id) {
        android.view.View found = null;
        // Root views come oldest first, so a later shown match overwrites an earlier one. Hidden
        // views are skipped, and the result is null when nothing matches.
        for (String name : android.view.WindowManagerGlobal.getInstance().getViewRootNames()) {
            android.view.View view = android.view.WindowManagerGlobal.getInstance().getRootView(name).findViewById(id);
            if (view != null && view.isShown())
                found = view;
        }
        return found;
    }

    /** The app's one OkHttp client (ShareMuchClient's), as its requests go out through it. */
    public static OkHttpClient client() throws Exception {
        // Reads the static field m_OkHttpClient; it can be null before ShareMuchClient has made
        // its client.
        Field field = ShareMuchClient.class.getDeclaredField("m_OkHttpClient");
        field.setAccessible(true);
        return (OkHttpClient) field.get(null);
    }

    private static boolean busy() throws Exception {
        OkHttpClient client = client();
        // Running plus queued calls; a null client means nothing is in flight.
        return client != null && client.getDispatcher().getRunningCallCount() + client.getDispatcher().getQueuedCallCount() > 0;
    }
}
