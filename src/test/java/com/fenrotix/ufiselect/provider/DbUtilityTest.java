package com.fenrotix.ufiselect.provider;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DbUtilityTest {

    @Test
    public void aSettingIsStoredOnceAndOverwritten() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", DbUtility.getSetting(context, "owner_id"));
        DbUtility.saveSetting(context, "owner_id", "u1");
        DbUtility.saveSetting(context, "owner_id", "u2");
        assertEquals("u2", DbUtility.getSetting(context, "owner_id"));
    }
}
