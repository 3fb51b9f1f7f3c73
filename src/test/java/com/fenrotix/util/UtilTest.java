/*
 * Exercises three helpers under Robolectric. FileIoUtil clears the WebView cookie databases, the
 * cache, and files older than a number of days. ImageUntility scales bitmaps by rates it works out
 * from the screen size, and Notification.showToast posts a low-importance notification. The image
 * test depends on call order: setScaleRate stores the rates, and the later scaleBitmap,
 * scaleDrawable and pxFix calls, which take no context, use them.
 */
package com.fenrotix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private static File file(File dir, String name) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        // The file and then its folder are backdated by a minute, so every test file has a known
        // age; the folder's time is set last because creating the file changes it.
        file.setLastModified(System.currentTimeMillis() - 60000);
        file.getParentFile().setLastModified(System.currentTimeMillis() - 60000);
        return file;
    }

    @Test
    public void clearWebCookiesDeletesTheCookieDatabasesAndTheCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File databases = app.getDatabasePath("app.db").getParentFile();
        File own = file(databases, "app.db");
        File[] web = {file(databases, "webview.db"), file(databases, "webview.db-journal"),
                file(databases, "webviewCookiesChromium.db"), file(databases, "webviewCookiesChromiumPrivate.db")};
        File cached = file(app.getCacheDir(), "img/1.png");

        // Only the WebView databases and the cache should go; app.db in the same folder has to
        // survive.
        FileIoUtil.clearWebCookies(app, databases.getPath());

        for (File f : web)
            assertFalse(f.getName(), f.exists());
        assertFalse(cached.exists());
        assertTrue(own.exists());
        // with days to keep, only what is older goes
        File old = file(app.getCacheDir(), "old");
        File young = file(app.getCacheDir(), "young");
        // Eight days is 691,200,000 ms ago and six days 518,400,000 ms; with 7 days to keep, only
        // old is older, so the count is 1.
        old.setLastModified(System.currentTimeMillis() - 8 * 86400000L);
        young.setLastModified(System.currentTimeMillis() - 6 * 86400000L);
        assertEquals(1, FileIoUtil.clearFolder(app.getCacheDir(), 7));
        assertFalse(old.exists());
        assertTrue(young.exists());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void imagesScaleByTheScreenRates() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 350 + 10 px fills the 720 px wide screen twice, 315 + 5 px the 1280 px high one four times
        Bitmap source = Bitmap.createBitmap(350, 315, Bitmap.Config.ARGB_8888);

        ImageUntility.setScaleRate(activity, source, 10, 5);

        // Both rates apply here: 350 × 2 = 700 wide and 315 × 4 = 1260 high.
        Bitmap both = ImageUntility.scaleBitmap(source, ImageUntility.TYPE_SCALE_WIDTH_AND_HEIGHT, 30);
        assertEquals(700, both.getWidth());
        assertEquals(1260, both.getHeight());
        Bitmap onlyWidth = ImageUntility.scaleBitmap(source, ImageUntility.TYPE_SCALE_ONLY_WIDTH, 30);
        assertEquals(700, onlyWidth.getWidth());
        assertEquals(315, onlyWidth.getHeight());
        Bitmap onlyHeight = ImageUntility.scaleBitmap(source, ImageUntility.TYPE_SCALE_ONLY_HEIGHT, 30);
        assertEquals(350, onlyHeight.getWidth());
        assertEquals(1260, onlyHeight.getHeight());
        // The crop types scale one side by its rate and cut the other side to the given 30 px.
        Bitmap cropHeight = ImageUntility.scaleBitmap(source, ImageUntility.TYPE_SCALE_WIDTH_CROP_HEIGHT, 30);
        assertEquals(700, cropHeight.getWidth());
        assertEquals(30, cropHeight.getHeight());
        Bitmap cropWidth = ImageUntility.scaleBitmap(source, ImageUntility.TYPE_SCALE_HEIGHT_CROP_WIDTH, 30);
        assertEquals(30, cropWidth.getWidth());
        assertEquals(1260, cropWidth.getHeight());

        // The drawable path uses the same stored rates, which gives the 700 px width.
        Drawable drawable = ImageUntility.scaleDrawable(activity.getResources(), new BitmapDrawable(activity.getResources(), source));
        assertEquals(700, ((BitmapDrawable) drawable).getBitmap().getWidth());
        // 10 becomes 20, a factor of 2 that on this screen is both the width rate and the density.
        assertEquals(20, ImageUntility.pxFix(10));
    }

    @Test
    public void notificationShowsTheTextAtLowImportance() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.showToast(app, "Bookmark saved");

        // The shadow returns what was posted under id 2.
        android.app.Notification shown = shadowOf(manager).getNotification(2);
        assertEquals("Bookmark saved", shown.extras.getString(android.app.Notification.EXTRA_TEXT));
        // The channel is looked up from the notification's own channel id to read its importance.
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(shown.getChannelId()).getImportance());
    }
}
