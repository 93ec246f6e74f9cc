/*
 * Part of Google's DPC support library (dpcsupport), written from its callers: whether the Play
 * Store and Google Play services are installed, and whether their versions suffice.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

class PackageVersionUtils {
    private static final String PLAY_STORE_PACKAGE_NAME = "com.android.vending";
    private static final String PLAY_SERVICES_PACKAGE_NAME = "com.google.android.gms";
    /** The version PlayStoreRestorer brings a device owner's Play Store to. */
    private static final int MIN_PLAY_STORE_VERSION = 80711100;

    private final PackageManager packageManager;

    PackageVersionUtils(Context context) {
        packageManager = context.getPackageManager();
    }

    /** Null when the package is not installed. */
    private PackageInfo getPackageInfo(String packageName) {
        try {
            return packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The installed version code, or -1 when the package is not installed. */
    private long getVersionCode(String packageName) {
        PackageInfo packageInfo = getPackageInfo(packageName);
        return packageInfo != null ? packageInfo.getLongVersionCode() : -1;
    }

    boolean isPlayStoreInstalled() {
        return getPackageInfo(PLAY_STORE_PACKAGE_NAME) != null;
    }

    boolean isPlayServicesInstalled() {
        return getPackageInfo(PLAY_SERVICES_PACKAGE_NAME) != null;
    }

    boolean isPlayStoreVersionCompatible() {
        return getVersionCode(PLAY_STORE_PACKAGE_NAME) >= MIN_PLAY_STORE_VERSION;
    }

    boolean isPlayStoreUpToDate(int preferredVersion) {
        return getVersionCode(PLAY_STORE_PACKAGE_NAME) >= preferredVersion;
    }

    boolean isPlayServicesVersionCompatible(int minVersion) {
        return getVersionCode(PLAY_SERVICES_PACKAGE_NAME) >= minVersion;
    }

    boolean isPlayServicesUpToDate(int preferredVersion, int minVersion) {
        return getVersionCode(PLAY_SERVICES_PACKAGE_NAME) >= Math.max(preferredVersion, minVersion);
    }

    /**
     * Stuck: an update of the system Play Store left it below the compatible version, so it
     * cannot update itself; uninstalling the update is the way out (PlayStoreRestorer).
     */
    boolean isPlayStoreStuck() {
        PackageInfo packageInfo = getPackageInfo(PLAY_STORE_PACKAGE_NAME);
        return packageInfo != null
                && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                && !isPlayStoreVersionCompatible();
    }
}
