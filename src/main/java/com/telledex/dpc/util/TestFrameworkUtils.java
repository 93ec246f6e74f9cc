package com.telledex.dpc.util;

import android.os.Build;

/**
 * Lets code tell whether it is running in a Robolectric unit test.
 */
public class TestFrameworkUtils {

    /**
     * Robolectric reports "robolectric" as the build fingerprint.
     */
    public static boolean isRobolectricUnitTest() {
        return "robolectric".equals(Build.FINGERPRINT);
    }
}
