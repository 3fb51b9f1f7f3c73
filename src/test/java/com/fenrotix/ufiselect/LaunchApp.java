/*
 * Walks the app's start-up as a user meets it, from the launcher intent through each activity the
 * previous one starts, until CategoryActivity or until no activity is started. For every screen it
 * prints visible texts and writes a PNG that stacks the activity's window with the popups and
 * dialogs shown on it. If UserGuideActivity starts nothing, the walk pages through its intro pager
 * and presses the last page's ShareMuch button to go on. Screen numbers count up across activities
 * and intro pages, so the file names sort in the order seen.
 */
package com.fenrotix.ufiselect;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as its users start it, from the launcher intent, against the stand-in
 * ShareMuch server, following each activity the app starts with the intent it started it with.
 * For each screen it prints the activity's class and visible texts and writes target/screens/NN-Name.png.
 * Not a *Test class, so plain `mvn test` skips it; run it with  mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    /** target/screens of the build (surefire hands on -Dbuild.dir when the build is elsewhere). */
    private static final File SCREENS = new File(System.getProperty("build.dir",
            new File(System.getProperty("user.dir"), "target").getPath()), "screens");

    @Test
    public void launch() throws Exception {
        AppRun.host();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName() + ", server: " + System.getProperty("sharemuch.host"));
        // The manifest's launcher activity gives the first intent; each later one comes from next.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", intent);

        ActivityController<? extends Activity> previous = null;
        // The loop ends when next finds no started activity, or at the break for CategoryActivity.
        for (int n = 1; intent != null; n++) {
            // asSubclass throws if the started component is not an Activity.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the new activity through create, start, resume and visible before the
            // previous one is paused.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            // The previous activity is paused and stopped after the new one is up, following the
            // platform's order. It is destroyed only if it called finish; otherwise it stays as if
            // on the back stack.
            if (previous != null) {
                previous.pause().stop();
                if (previous.get().isFinishing()) {
                    previous.destroy();
                }
            }
            previous = controller;
            Activity activity = controller.get();
            // the splash moves on only after its animation and the registration: wait for it
            intent = next(activity);
            // The screen is captured after next has settled the looper, so animations and replies
            // have already run.
            show(activity, n);
            // CategoryActivity is where the walk ends.
            if (activity instanceof CategoryActivity) {
                break;
            }
            ViewPager pager = (ViewPager) activity.findViewById(R.id.intro_switcher);
            // Only the intro screen that started nothing and has a filled pager is paged; other
            // dead ends simply end the loop.
            if (intent == null && activity instanceof UserGuideActivity && pager.getAdapter() != null) {
                // as a user would: page to the last intro and press its "ShareMuch" button
                for (int page = 1; page < pager.getAdapter().getCount(); page++) {
                    // Switching without smooth scroll lands on the page at once; n is bumped per
                    // page so each intro page gets its own file.
                    pager.setCurrentItem(page, false);
                    AppRun.settle();
                    show(activity, ++n);
                }
                // Every intro page holds a button with this id, so find keeps only the one shown
                // on the current page.
                View sharemuch = find(pager, R.id.btn_sharemuch, null);
                System.out.println("  press \"ShareMuch\"");
                sharemuch.performClick();
                intent = next(activity);
            }
        }
        System.out.println("ended");
    }

    /** Runs the main looper until the activity starts another one, or for about 10 s of its clock. */
    private static Intent next(Activity activity) throws Exception {
        // Settles up to 30 times; peek leaves the intent queued, and getNextStartedActivity then
        // takes it, or returns null if none came.
        for (int i = 0; i < 30 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            AppRun.settle();
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The view with this id on the page shown (each intro page holds one). */
    private static View find(View v, int id, View found) {
        // Hidden subtrees are skipped. A match must also have a visible rect, so a button on an
        // off-screen pager page is passed over, and later matches replace earlier ones.
        if (!v.isShown()) {
            return found;
        }
        if (v.getId() == id && v.getGlobalVisibleRect(new Rect())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                found = find(((ViewGroup) v).getChildAt(i), id, found);
            }
        }
        return found;
    }

    /** Prints the screen's texts and writes its window, with the popups and dialogs on it, as a PNG. */
    private static void show(Activity activity, int n) throws Exception {
        // %02d pads the number: screen 3 is written as "03-" followed by the class's simple name.
        String name = String.format("%02d-%s", n, activity.getClass().getSimpleName());
        System.out.println("screen " + name + ": " + activity.getClass().getName());
        List<View> roots = roots(activity);
        View decor = activity.getWindow().getDecorView();
        // The bitmap is the size of the activity's window, so anything drawn outside it is cut
        // off.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            texts(root);
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            Rect at = new Rect(0, 0, root.getWidth(), root.getHeight());
            if (root != decor) {
                // Robolectric lays every window out at 0,0: place it as the window manager would
                Gravity.apply(lp.gravity == 0 ? Gravity.TOP | Gravity.LEFT : lp.gravity, root.getWidth(), root.getHeight(),
                        new Rect(0, 0, decor.getWidth(), decor.getHeight()), lp.x, lp.y, at);
            }
            // Save and restore keep one window's translation from shifting the next one drawn.
            canvas.save();
            canvas.translate(at.left, at.top);
            root.draw(canvas);
            canvas.restore();
        }
        SCREENS.mkdirs();
        File png = new File(SCREENS, name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  png: " + png.getPath());
    }

    /** The activity's window and the windows (popups, dialogs) shown on it, bottom first. */
    private static List<View> roots(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        List<View> roots = new ArrayList<View>();
        // Windows come back in the window manager's order, bottom first, so later roots draw over
        // earlier ones.
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            WindowManager.LayoutParams own = (WindowManager.LayoutParams) decor.getLayoutParams();
            // popups carry the window's token, dialogs the activity's
            if (v == decor || (lp.token != null && v.isShown()
                    && (lp.token == decor.getWindowToken() || lp.token == own.token))) {
                roots.add(v);
            }
        }
        return roots;
    }

    private static void texts(View v) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0
                && v.getGlobalVisibleRect(new Rect())) {
            System.out.println("  \"" + ((TextView) v).getText() + "\"");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
