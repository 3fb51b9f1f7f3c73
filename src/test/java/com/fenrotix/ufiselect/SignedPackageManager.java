/*
 * Adds a signing certificate to the package info that Robolectric's package manager returns, so
 * code that asks for signatures at start always gets a non-null array.
 */
package com.fenrotix.ufiselect;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Test host: an installed package always carries its signing certificate on Android, and
 * Robolectric's package manager leaves it out (UfiSelectApplication hashes it at start).
 * robolectric.properties registers this shadow.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class SignedPackageManager extends ShadowApplicationPackageManager {
    /**
     * One shared certificate object for every lookup, so each start sees the same signature bytes
     * and anything derived from them stays equal across tests.
     */
    private static final Signature TEST_CERTIFICATE = new Signature(new byte[] {0x30, 0x01, 0x00});

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        // A missing package still throws NameNotFoundException from super before any patching
        // happens.
        PackageInfo info = super.getPackageInfo(packageName, flags);
        // Signatures are filled in only when the caller asked for them with GET_SIGNATURES and the
        // shadow gave none; existing signatures and lookups without the flag are returned
        // untouched.
        if ((flags & PackageManager.GET_SIGNATURES) != 0 && info.signatures == null) {
            info.signatures = new Signature[] {TEST_CERTIFICATE};
        }
        return info;
    }
}
