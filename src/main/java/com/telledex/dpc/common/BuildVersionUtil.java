/*
 * Resolves the device SDK level, reporting developer preview builds as CUR_DEVELOPMENT, and maps
 * SDK levels to display names. The level is fixed once, at class load. checkForDevelopmentVersion
 * uses it to log a warning on preview builds, naming the app's target SDK through
 * getVersionNameForSDK.
 */
package com.telledex.dpc.common;

import android.content.Context;
import android.os.Build;

import org.tinylog.Logger;

public class BuildVersionUtil {
    // Preview builds are reported as CUR_DEVELOPMENT
    public static final int DEVICE_SDK_INT = Build.VERSION.PREVIEW_SDK_INT == 0 ? Build.VERSION.SDK_INT : Build.VERSION_CODES.CUR_DEVELOPMENT;

    public static final int ANDROID_10_SDK_INT = Build.VERSION_CODES.Q;
    public static final int ANDROID_11_SDK_INT = Build.VERSION_CODES.R;
    public static final int ANDROID_12_SDK_INT = Build.VERSION_CODES.S;
    public static final int ANDROID_14_SDK_INT = Build.VERSION_CODES.UPSIDE_DOWN_CAKE;

    /**
     * Checks whether the current OS is a development version and displays a log message
     */
    public static void checkForDevelopmentVersion(Context context) {
        // Any exception is caught and logged at debug level, so the check never stops the caller.
        try {
            if (DEVICE_SDK_INT == Build.VERSION_CODES.CUR_DEVELOPMENT) {
                Logger.warn("This device is running a preview version of Android, which is not officially supported by telledex DPC.");
                Logger.warn("Android version from targetSDK is: " + getVersionNameForSDK(context.getApplicationInfo().targetSdkVersion));
            }
        } catch (Exception e) {
            Logger.debug("Exception in checkForDevelopmentVersion()");
        }
    }

    public static String getAndroidVersion() {

        try {
            String version = Build.VERSION.RELEASE;
            // RELEASE must be a plain integer such as "14"; a value like "8.1" makes parseInt
            // throw, and the raw RELEASE string is returned.
            int apiLevel = Integer.parseInt(version);

            // On a preview build, RELEASE "14" becomes "15"; on a release build the increment is
            // discarded and "14" is returned.
            apiLevel++;

            // Return the next version number when there is a developer PREVIEW build
            return Build.VERSION.PREVIEW_SDK_INT != 0 ? String.valueOf(apiLevel) : version;
        } catch (Exception e) {
            return Build.VERSION.RELEASE;
        }
    }


    /**
     * @return constant SDK_INT value that includes developer builds
     */
    public static int getSDK_INT() {
        // Set once at class load, so it stays the same for the life of the process.
        return DEVICE_SDK_INT;
    }

    public static String getVersionNameForSDK(int sdkInt) {
        // N_MR1, O_MR1 and S_V2 share their base release name; any other level, for example 35,
        // yields "unknown: 35".
        return switch (sdkInt) {
            case Build.VERSION_CODES.CUR_DEVELOPMENT -> "Android Beta/Developer Preview";
            case Build.VERSION_CODES.N, Build.VERSION_CODES.N_MR1 -> "Android 7";
            case Build.VERSION_CODES.O, Build.VERSION_CODES.O_MR1 -> "Android 8";
            case Build.VERSION_CODES.P -> "Android 9";
            case Build.VERSION_CODES.Q -> "Android 10";
            case Build.VERSION_CODES.R -> "Android 11";
            case Build.VERSION_CODES.S, Build.VERSION_CODES.S_V2 -> "Android 12";
            case Build.VERSION_CODES.TIRAMISU -> "Android 13";
            case Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> "Android 14";
            default -> "unknown: " + sdkInt;
        };
    }
}
