package com.telledex.dpc.common.legacy;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.tinylog.Logger;

/**
 * Small helpers kept from the legacy agent: stack traces, the app's version, string comparison.
 */
public class HelperUtils {

    public static String getStackTraceAsString(final Exception e) {
        return StackTraceUtility.getStackTraceAsString(e);
    }

    public static String getVersionNameString(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        // Returns an empty string, never null, when the package info cannot be read or carries no
        // version name.
        return packageInfo == null || packageInfo.versionName == null ? "" : packageInfo.versionName;
    }

    public static String getVersionCodeString(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        // The long version code holds versionCodeMajor in its upper 32 bits and versionCode in its
        // lower 32 bits.
        return packageInfo == null ? "" : String.valueOf(packageInfo.getLongVersionCode());
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 are enough because only versionName and the version code are read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e, "Could not read the own package info.");
            return null;
        }
    }
}
