/*
 * Looks up an installed package through PackageManager and returns either its icon or the name
 * field of its ApplicationInfo. On API 33 and later it uses the PackageInfoFlags overload, and on
 * older releases the int-flags overload.
 */
package com.telledex.dpc.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class PackageManagerUtils {
    public static Drawable getAppIcon(Context context, String packageName) {
        // Any exception, including one for a package name that is not installed, is swallowed.
        // Callers therefore see null here and an empty string from getAppSimpleName, with nothing
        // logged.
        try {
            PackageInfo packageInfo;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = context.getPackageManager().getPackageInfo(packageName,
                                                                         PackageManager.PackageInfoFlags.of(0));
            } else {
                packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            }
            if (packageInfo != null)
                return packageInfo.applicationInfo.loadIcon(context.getPackageManager());
        } catch (Exception e) {}
        return null;
    }

    public static String getAppSimpleName(Context context, String packageName) {
        try {
            PackageInfo packageInfo;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = context.getPackageManager().getPackageInfo(packageName,
                                                                         PackageManager.PackageInfoFlags.of(0));
            } else {
                packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            }
            if (packageInfo != null)
                return packageInfo.applicationInfo.name;
        } catch (Exception e) {}
        return "";
    }
}
