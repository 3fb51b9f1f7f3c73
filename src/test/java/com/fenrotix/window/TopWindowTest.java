/*
 * Shows views as overlay windows through the TopWindow singleton and reads them back from
 * Robolectric's shadow window manager. It checks the window type and the touchable flag, and that
 * a repeated CreateWindow for the same view adds it once. It also checks that a touch drag moves
 * only a window created as draggable. The drag helper sends its events straight to the view, and
 * the test then reads the view's WindowManager.LayoutParams for the result.
 */
package com.fenrotix.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class TopWindowTest {

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // Down at the start point, one move to the end point, and up there, 10 ms apart; one move
        // carries the whole offset.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static List<View> views(WindowManager wm) {
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    @Test
    public void overlayIsShownMovedByDragWhenDraggableAndRemoved() {
        Application app = RuntimeEnvironment.getApplication();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        TopWindow topWindow = TopWindow.getInstance();
        View draggable = new TextView(app);
        View fixed = new TextView(app);

        // Creating the same draggable view twice must not add it twice: the two views counted next
        // are draggable and fixed.
        topWindow.CreateWindow(app, true, draggable);
        topWindow.CreateWindow(app, true, draggable);
        topWindow.CreateWindow(app, false, fixed);
        assertEquals(2, views(wm).size());
        assertTrue(views(wm).contains(draggable));
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, params(draggable).type);
        // The draggable window takes touches; the fixed one is FLAG_NOT_TOUCHABLE.
        assertEquals(0, params(draggable).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, params(fixed).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        topWindow.setPositionByView(draggable, 10, 20);
        // The finger moves by (+30, -20), so the window goes from (10, 20) to (40, 0).
        drag(draggable, 100, 200, 130, 180);
        assertEquals(40, params(draggable).x);
        assertEquals(0, params(draggable).y);

        topWindow.setPositionByView(fixed, 10, 20);
        // The same drag leaves the non-draggable window at (10, 20).
        drag(fixed, 100, 200, 130, 180);
        assertEquals(10, params(fixed).x);
        assertEquals(20, params(fixed).y);

        // Removal goes through the WindowManager itself, and afterwards no overlay remains.
        wm.removeView(draggable);
        wm.removeView(fixed);
        assertFalse(views(wm).contains(draggable));
        assertTrue(views(wm).isEmpty());
    }
}
