/*
 * Checks that VKBWebView's input connection asks the keyboard for no input type and no editor
 * action. It also checks that a keyboard request to delete text reaches the hosting window as one
 * KEYCODE_DEL press. Page records each key event the activity dispatches. The main looper is idled
 * after attaching the view and after the delete, so posted work runs before the checks.
 */
package com.fenrotix.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VKBWebViewTest {
    /** The page's window, noting the keys that reach it. */
    public static class Page extends Activity {
        final List<String> keys = new ArrayList<String>();

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Action and key code are recorded before the normal dispatch, so the list shows
            // exactly what reached the window.
            keys.add((event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + event.getKeyCode());
            return super.dispatchKeyEvent(event);
        }
    }

    @Test
    public void keyboardDeleteReachesThePageAsOneRawDelKey() {
        // The window is given focus so that key events sent to it get delivered.
        Page page = Robolectric.buildActivity(Page.class).setup().windowFocusChanged(true).get();
        VKBWebView web = new VKBWebView(page);
        page.setContentView(web);
        shadowOf(Looper.getMainLooper()).idle();

        EditorInfo outAttrs = new EditorInfo();
        InputConnection connection = web.onCreateInputConnection(outAttrs);
        assertEquals(InputType.TYPE_NULL, outAttrs.inputType);
        assertEquals(EditorInfo.IME_ACTION_NONE, outAttrs.imeOptions);

        // The call asks to delete five characters before the cursor, yet the page must see a
        // single down-up pair of KEYCODE_DEL.
        assertTrue(connection.deleteSurroundingText(5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[down " + KeyEvent.KEYCODE_DEL + ", up " + KeyEvent.KEYCODE_DEL + "]", page.keys.toString());
    }
}
