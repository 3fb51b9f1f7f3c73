/*
 * Checks that a setting read before any save comes back as an empty string, not null, and that a
 * second save of the same key replaces the first value.
 */
package com.fenrotix.ufiselect.provider;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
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
