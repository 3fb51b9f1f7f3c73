package com.fenrotix.ufiselect;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        AppRun.host();
    }

    @Test
    public void firstRunRegistersAndOpensTheGuide() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        AppRun.waitFor("the guide", () -> org.robolectric.Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        UserGuideActivity guide = AppRun.next(splash, UserGuideActivity.class);
        assertEquals(false, guide.isFinishing());
    }
}
