package com.telledex.dpc.common;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.telledex.dpc.DeviceAdminReceiver;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.tinylog.Logger;

/**
 * The AppsUtil class contains all methods to control system specific app data.
 */
public class AppsUtil {
    private final Factory mFactory;
    private Context mContext;
    private static final String aInstalledAppsFile = "AppsWithLaunchIntent.json";

    // this type is used to save the apps to a json.
    private static final Type SAVE_TO_FILE_TYPE = new TypeToken<HashSet<String>>() {
    }.getType();

    public AppsUtil(Context context) {
        this(context, new Factory(context));
    }

    public AppsUtil(Context context, Factory factory) {
        mContext = context;
        mFactory = factory;
    }

    /**
     * Get a list of apps that have to be filtered to prevent the user from changing settings when suspending apps or locking the screen.
     * only add apps which are really necessary!
     *
     * @param context the context to be used
     * @param isForSuspending if true, the set is extended by further apps for suspending; otherwise it is used for lock task
     * @return the set of apps to exclude.
     */
    public static HashSet<String> getAppExceptions(final Context context, boolean isForSuspending) {

        // Only the own package and two update-related packages are exempt from lock task.
        // Suspending also exempts the store, Settings and the stock launcher.
        HashSet<String> appExceptions = new HashSet<>(Arrays.asList(
                "com.telledex.dpc",
                // the WAPPush process.
                "com.wssyncmldm",
                //The Samsung System Update package
                "com.samsung.android.app.updatecenter"));

        if(isForSuspending){
            appExceptions.addAll(Arrays.asList(
                            "com.android.vending",
                            "com.android.settings",
                            new AppsUtil(context).getStockLauncher()));
        }

        Logger.info("Ignoring apps for " + (isForSuspending ? "suspending: " : "lock task: ")
                + String.join(", ", appExceptions));

        return appExceptions;
    }

    public static HashSet<String> getAppsWithLauncher(Context context) {
        LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
        // Lists only launcher activities of the current user profile. The result is filtered by
        // the suspending exceptions, so the stock launcher is never included.
        List<LauncherActivityInfo> list = launcherApps.getActivityList(null, android.os.Process.myUserHandle());
        Logger.debug("getAllInstalledApps count: " + list.size());
        HashSet<String> packages = new HashSet<>();
        if (!list.isEmpty()) {
            HashSet<String> appExceptions = getAppExceptions(context, true);

            for (LauncherActivityInfo app : list) {
                String packageName = app.getApplicationInfo().packageName;
                if (appExceptions.contains(packageName)) {
                    Logger.debug("getAllInstalledApps: Skipping " + packageName);
                    continue;
                }
                packages.add(packageName);
            }
            Logger.info("getAllInstalledApps count (filtered): " + packages.size());
        }
        return packages;
    }

    /**
     * This method queries all apps on the device with a Launch Intent
     *
     * @return all apps (including disabled and uninstalled ones with kept data).
     */
    private List<ResolveInfo> getAppsWithLauncher() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // From Android 13 the ResolveInfoFlags overload is used; older versions take the int
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return mContext.getPackageManager().queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.MATCH_UNINSTALLED_PACKAGES));

        return mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.MATCH_UNINSTALLED_PACKAGES);
    }

    public static HashSet<String> getAppsWithLauncherPlusFallback(Context context) {
        // Returns the union of the live launcher apps and every app ever cached, so uninstalled
        // apps stay in the result until removeAppFromAppCache drops them.
        return updateInstalledAppsFile(context, getAppsWithLauncher(context));
    }

    /**
     * @param context the context to be used
     * @return the current launcher package name
     */
    private static String getCurrentLauncherPackageName(Context context) {
        ResolveInfo resolveInfo = getSysLauncherActivity(context);
        if (resolveInfo != null) {
            return resolveInfo.activityInfo.packageName;
        }
        // Returns an empty string rather than null when no home activity resolves;
        // getStockLauncher relies on this to fall back to the cache.
        return "";
    }

    /**
     * Gets package information of current launcher.
     *
     * @param context - Context
     * @return the current launcher.
     */
    public static ResolveInfo getSysLauncherActivity(Context context) {
        try {
            PackageManager localPackageManager = context.getPackageManager();
            Intent localIntent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                return localPackageManager.resolveActivity(localIntent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_SYSTEM_ONLY));

            return localPackageManager.resolveActivity(localIntent, PackageManager.MATCH_SYSTEM_ONLY);
        }
        catch (Exception localException) {
            // Any failure is reported as null, the same as no match.
            return null;
        }
    }

    /**
     * Deletes an app from the cached app list
     */
    public static void removeAppFromAppCache(Context context, String packageName) {
        // A missing or unreadable cache file gives null, and then nothing is written.
        HashSet<String> installedApps = (HashSet<String>) FileUtil.readFromFile(context, aInstalledAppsFile,
                SAVE_TO_FILE_TYPE);

        if (installedApps != null) {
            Logger.info("Removing {} from cached app list. This list is used to suspend or disable apps if the password does not meet the password policy or when entering Dedicated Device Mode.", packageName);
            installedApps.remove(packageName);
            FileUtil.saveToFile(context, aInstalledAppsFile, installedApps, SAVE_TO_FILE_TYPE);
        }
    }

    /**
     * Use for updating known app list with default intent
     **/
    public static HashSet<String> updateInstalledAppsFile(Context context, HashSet<String> apps) {
        // Modifies and returns the passed set itself. The file only grows here, because stored
        // entries are merged in and never dropped.
        HashSet<String> installedApps = (HashSet<String>) FileUtil.readFromFile(context, aInstalledAppsFile,
                SAVE_TO_FILE_TYPE);
        if (installedApps != null) {
            apps.addAll(installedApps);
        }
        FileUtil.saveToFile(context, aInstalledAppsFile, apps, SAVE_TO_FILE_TYPE);
        Logger.debug(apps.size() + " apps saved into InstalledAppsFile");
        return apps;
    }

    /**
     * Enables all executable system apps
     */
    public void enableAllSystemApps() {
        List<ResolveInfo> resolveInfoList = getAppsWithLauncher();
        if (!resolveInfoList.isEmpty()) {
            DevicePolicyManager localDevicePolicyManager = (DevicePolicyManager) mContext
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
            for (ResolveInfo resolveInfo : resolveInfoList) {
                // The own package is skipped so it is not passed to enableSystemApp. A failure for
                // one package is logged and the loop continues with the next package.
                if (resolveInfo != null && !resolveInfo.activityInfo.packageName.isEmpty()
                        && localDevicePolicyManager != null) {
                    if (resolveInfo.activityInfo.packageName.equals("com.telledex.dpc")) {
                        Logger.info("Skipping com.telledex.dpc app when enabling system apps.");
                        continue;
                    }

                    try {
                        localDevicePolicyManager.enableSystemApp(DeviceAdminReceiver.getComponentName(mContext),
                                resolveInfo.activityInfo.packageName);
                    } catch (Exception localException) {
                        Logger.error("Can not enable system app " + resolveInfo.activityInfo.packageName + "\n"
                                + localException.getMessage());
                        Logger.debug(localException);
                    }
                }
            }
        }
    }

    public String getAppVersion(String packageName) {
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);

            // versionName is cut to 64 characters. Any failure, including an unknown package,
            // gives an empty string.
            return new Factory(mContext).getUtil().limitStringToLenth(pInfo.versionName, 64);
        } catch (Exception localException) {
            return "";
        }
    }

    /**
     * @return The current or previously used LauncherApp.
     */
    public String getStockLauncher() {
        IPreferencesUtil preferencesUtil = mFactory.getPreferencesUtil();

        String current = getCurrentLauncherPackageName(mContext);
        String cached = preferencesUtil.get("DEFAULT_LAUNCHER", "");

        // Only a real third-party or system launcher counts. An empty value, the own package or
        // "android" (the chooser when no default is set) falls back to the cached value, which is
        // "" if none was ever saved.
        if (current != null && !current.isEmpty()
                && !current.equals("com.telledex.dpc")
                && !current.equals("android")) {

            // If it was already the same, there is no need to save it again and not removing it from the app cache
            if(!cached.equals(current)) {
                preferencesUtil.save("DEFAULT_LAUNCHER", current);

                // remove the new launcher from the installed app cache list.
                removeAppFromAppCache(mContext, current);
            }

            Logger.info("Current launcher app is: " + current + " (live)");
            return current;
        }

        // fallback to the cached launcher
        Logger.info("Current launcher app is: " + cached + " (Cache)");
        return cached;
    }

    /**
     * Get all known visible and hidden apps.
     *
     * @return A list with all applications
     */
    public List<PackageInfo> getVisibleAndHiddenApps() {

        int sdkInt = Build.VERSION.SDK_INT;
        PackageManager pm = mFactory.getPackageManager();

        // Installed packages plus any hidden ones found below. The same package can appear twice
        // if it is both listed and reported hidden.
        List<PackageInfo> installedApps = //a list with all installed apps
                sdkInt >= Build.VERSION_CODES.TIRAMISU
                        ? pm
                        .getInstalledPackages(PackageManager.PackageInfoFlags.of(0))
                        : pm.getInstalledPackages(0);

        List<PackageInfo> defaultPkgList = //a list including disabled and uninstalled packages
                sdkInt >= Build.VERSION_CODES.TIRAMISU
                        ? mFactory.getPackageManager()
                        .getInstalledPackages(PackageManager.PackageInfoFlags.of(PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.MATCH_UNINSTALLED_PACKAGES))
                        : mFactory.getPackageManager()
                        .getInstalledPackages(PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.MATCH_UNINSTALLED_PACKAGES);

        DevicePolicyManager devicePolicyManager = mFactory.getDevicePolicyManager();
        // Check for hidden apps via a policy manager and add them to the other package list
        if (devicePolicyManager != null) {
            for (PackageInfo pkg : defaultPkgList) {
                // The admin component comes from the factory here, while setApplicationHidden
                // writes with DeviceAdminReceiver.getComponentName.
                boolean isHidden = devicePolicyManager.isApplicationHidden(mFactory.getAdminComponentName(), pkg.packageName);
                if (isHidden) {
                    installedApps.add(pkg);
                }
            }
        }
        else
            Logger.error("Could not get DevicePolicyManager instance");

        return installedApps;
    }

    /**
     * @param packageName package name to verify
     * @return true if an app is installed
     */
    public boolean isPackageInstalled(String packageName) {
        try {
            mFactory.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Uninstalls a package via the PackageInstaller
     *
     * @param packageName packageName to uninstall
     */
    public void localUninstall(String packageName) {
        // Activity intent to receive the result
        Intent actionListenerActivity = new Intent(mContext, mContext.getClass());
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, actionListenerActivity, PendingIntent.FLAG_IMMUTABLE);

        // Send request to PackageInstaller
        PackageInstaller installerEngine = mFactory.getPackageManager().getPackageInstaller();
        // The result is delivered to an activity of the context's own class. Request code 0 means
        // repeated calls share the same PendingIntent.
        installerEngine.uninstall(packageName, pendingIntent.getIntentSender());
    }

    /**
     * Hides or unhides a specific app.
     *
     * @param packageName package to perform operations with
     * @param hide        true to hide, false to unhide
     * @return true on success
     */
    public boolean setApplicationHidden(String packageName, boolean hide) {
        boolean result;
        // use DevicePolicyManager to set the app hidden accordingly
        DevicePolicyManager devicePolicyManager = mFactory.getDevicePolicyManager();
        if (devicePolicyManager == null) {
            Logger.error("Could not get DevicePolicyManager instance");
            return false;
        }

        // check if the app is currently hidden
        boolean isCurrentlyHidden = devicePolicyManager.isApplicationHidden(mFactory.getAdminComponentName(), packageName);
        Logger.info(packageName + " is currently hidden: " + isCurrentlyHidden);
        // we only want to hide or unhide this app if the current state differs from what we want to set
        if (isCurrentlyHidden != hide) {
            // set the app hidden state with admin rights
            devicePolicyManager.setApplicationHidden(DeviceAdminReceiver.getComponentName(mContext), packageName,
                    hide);
        }
        // check if the app is now hidden
        boolean newHiddenState = devicePolicyManager.isApplicationHidden(mFactory.getAdminComponentName(), packageName);
        Logger.info(packageName + " is currently hidden: " + newHiddenState);

        // compare if the new state is what is set
        result = newHiddenState == hide;
        return result;
    }
}
