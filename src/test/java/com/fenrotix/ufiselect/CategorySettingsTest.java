/*
 * Tests the category settings screen, which has a list of shown categories and a list of hidden
 * ones, and checks that its changes reach home. The test reads the shown titles into expected and
 * keeps the original uid order. It then repeats each action on expected: hiding the first shown
 * category, showing the last hidden one, and dragging the last shown one to the top. After each
 * step it compares expected with the screen, and at the end with a freshly built home screen.
 * finally sends the original uid order back with set_category_type_list, because the changes are
 * saved on the server.
 */
package com.fenrotix.ufiselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.api.data.ListItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class CategorySettingsTest {
    @Before
    public void setUp() throws Exception {
        AppRun.host();
    }

    /**
     * J-19: hide a shown category, show a hidden one and drag the last one to the top; the order is
     * saved with set_category_type_list and the home screen lists the categories in that order.
     */
    @Test
    public void hideShowAndReorderReachTheHomeScreen() throws Exception {
        // setup takes the activity through create, start and resume, and settle lets its category
        // lists load.
        SettingCategoryActivity setting = Robolectric.buildActivity(SettingCategoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingCategoryActivity.class)).setup().get();
        AppRun.settle();
        ListView shown = (ListView) setting.findViewById(R.id.category_display_listView);
        ListView hidden = (ListView) setting.findViewById(R.id.category_non_display_listView);
        // Only rows that have child views are read, so expected holds the titles that are laid out
        // on screen.
        List<String> expected = titles(shown);
        List<String> uids = new ArrayList<String>();
        // The original order of the shown categories, as uids, is kept so finally can restore it.
        for (ListItem item : setting.m_vNeedDisplayCategory)
            uids.add(item.uid);
        try {
            // Clicking a shown row hides it; expected.remove(0) both drops that title and returns
            // it for the check against the hidden list.
            shown.getChildAt(0).performClick();
            AppRun.settle();
            assertTrue(titles(hidden).contains(expected.remove(0)));
            assertEquals(expected, titles(shown));

            int last = hidden.getChildCount() - 1;
            expected.add(titles(hidden).get(last));
            // The hidden list reacts to an item click rather than to a click on the row itself,
            // and the category it shows goes to the end of the shown list.
            hidden.performItemClick(hidden.getChildAt(last), last, 0);
            AppRun.settle();
            assertEquals(expected, titles(shown));

            drag(shown, shown.getChildCount() - 1, 0);
            // the row dropped onto keeps no highlight
            View onto = shown.getChildAt(0);
            assertFalse(onto.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) onto.getBackground()).getColor() == setting.getResources().getColor(R.color.rgb_204_204_204));
            AppRun.settle();
            expected.add(0, expected.remove(expected.size() - 1));
            assertEquals(expected, titles(shown));

            CategoryActivity home = Robolectric.buildActivity(CategoryActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class)).setup().get();
            AppRun.settle();
            ListAdapter list = ((ListView) home.findViewById(R.id.category_listview)).getAdapter();
            List<String> onHome = new ArrayList<String>();
            // From position 4 on, the home rows must equal expected exactly, which shows that both
            // the saved order and the hidden set reached home.
            for (int i = 4; i < list.getCount(); i++)
                onHome.add(((ListItem) list.getItem(i)).title);
            assertEquals(expected, onHome);
        } finally {
            // Restores the original order with the device's id even when an assertion above has
            // failed.
            AppRun.device(SmartDeviceEx.getInstance().mDeviceID, "set_category_type_list", "category", String.join(",", uids));
        }
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        // Reads only attached children, in screen order, and skips any child that has no
        // category_name view.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.category_name);
            if (name != null)
                titles.add(name.getText().toString());
        }
        return titles;
    }

    /**
     * A drag by the row's move handle, dropped onto another row of the list. The drag events are
     * the ones Android's drag and drop delivers to the list while the drag goes on.
     */
    private static void drag(ListView list, int from, int to) {
        long now = SystemClock.uptimeMillis();
        // A touch down on the move handle starts the drag; no up event follows, because the drop
        // events end the gesture.
        list.getChildAt(from).findViewById(R.id.category_move).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        View onto = list.getChildAt(to);
        // Sends started, drop and ended in the order the platform uses. The drop lands one pixel
        // inside the target row's top-left corner so the hit falls on that row.
        list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(onto.getLeft() + 1).setY(onto.getTop() + 1).build());
        list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
    }
}
