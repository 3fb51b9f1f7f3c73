/*
 * Calls FbUtil.setBitmap for three ImageViews against the server named by the sharemuch.host
 * property. It checks that only the server's real image, an 8 by 8 bitmap, reaches its view. A
 * Facebook user-0 picture and a missing file both leave their views empty.
 */
package com.fenrotix.ufiselect.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.fenrotix.ufiselect.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FbUtilImageTest {
    @Before
    public void setUp() throws Exception {
        AppRun.host();
    }

    @Test
    public void imageFromTheServerReachesTheView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server address comes from a system property, so the test run must set
        // sharemuch.host.
        String host = System.getProperty("sharemuch.host");
        ImageView userZero = new ImageView(app);
        ImageView missing = new ImageView(app);
        final ImageView image = new ImageView(app);

        FbUtil.setBitmap(userZero, "https://graph.facebook.com/0/picture");
        FbUtil.setBitmap(missing, host + "/none.png");
        FbUtil.setBitmap(image, host + "/img/x.png");
        // The test treats a non-null tag as the end of this view's load, so only the last view is
        // polled.
        AppRun.waitFor("the image", () -> image.getTag() != null);

        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(8, bitmap.getWidth());
        assertEquals(8, bitmap.getHeight());
        // loads run in order, so the two before it are done: neither view got an image
        assertNull(userZero.getDrawable());
        assertNull(missing.getDrawable());
        assertNull(missing.getTag());
    }
}
