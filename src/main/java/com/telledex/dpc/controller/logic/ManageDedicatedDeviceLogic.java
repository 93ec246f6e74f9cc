/*
 * Moves the device into and out of a kiosk-style dedicated mode through DevicePolicyManager calls
 * made as this app's admin component, and keeps flags in preferences. startDedicatedDeviceMode
 * saves the active flag, makes DedicatedDeviceModeActivity the launcher, fires the home intent
 * with refresh extras, hides this app's tasks from recents, suspends or hides apps and disables
 * the status bar. disableDedicatedDeviceModeSettings clears the flag and the launcher role,
 * re-raises held-back notifications and restores the status bar from the AllowStatusBar
 * preference. Static helpers build the lock task allow-list and the lock task feature bitmask from
 * a server job step.
 */
package com.telledex.dpc.controller.logic;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.ApOpsUtil;
import com.telledex.dpc.common.AppsUtil;
import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.IPreferencesUtil;
import com.telledex.dpc.common.NotificationUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.Util;
import com.telledex.dpc.rest.DataTransferObjects.JobstepManageDedicatedDeviceMode;
import com.telledex.dpc.ui.activities.DedicatedDeviceModeActivity;
import com.telledex.dpc.workers.CheckComplianceWorker;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.text.Regex;

import org.tinylog.Logger;

public class ManageDedicatedDeviceLogic {

    private final Context context;
    /**
     * Admin component passed to every DevicePolicyManager call here; those calls need this app to
     * hold the matching admin rights on the device.
     */
    private final ComponentName mAdminName;
    private final DevicePolicyManager mDPM;
    private final IPreferencesUtil sharedPreferencesUtil;
    private final Factory factory;

    ////////////////////////////////Constructors////////////////////////////////////////////////////////
    public ManageDedicatedDeviceLogic(Context context) {
        // The shorter constructors create a real PreferencesUtil and Factory; only the
        // three-argument form accepts caller-supplied ones.
        this(context, new PreferencesUtil(context), new Factory(context));
    }

    public ManageDedicatedDeviceLogic(Context context, IPreferencesUtil sharedPreferencesUtil){
        this(context, sharedPreferencesUtil, new Factory(context));
    }

    public ManageDedicatedDeviceLogic(Context context, IPreferencesUtil sharedPreferencesUtil, Factory factory) {
        this.context = context;
        mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAdminName = DeviceAdminReceiver.getComponentName(context);
        this.sharedPreferencesUtil = sharedPreferencesUtil;
        this.factory = factory;
    }

    /**
     * Returns a new set and leaves the caller's set unchanged; it adds the packages from
     * AppsUtil.getAppExceptions (called with false) and, if allowChrome is true, the Chrome
     * package, with duplicates collapsing because the result is a HashSet.
     */
    public static Set<String> addLockTaskExceptions(Set<String> allowedApps, boolean allowChrome, Context context) {
        HashSet<String> allowedAppsWithAdditionalApps = new HashSet<>(allowedApps);
        allowedAppsWithAdditionalApps.addAll(AppsUtil.getAppExceptions(context, false));

        if (allowChrome) {
            allowedAppsWithAdditionalApps.add("com.android.chrome");
        }

        return allowedAppsWithAdditionalApps;
    }

    /**
     * Maps the job step's boolean flags onto DevicePolicyManager lock task feature bits by OR-ing
     * them together. Example: GlobalActions and Keyguard true, all others false, gives
     * GLOBAL_ACTIONS | KEYGUARD. Below Android P no flag is read and 0 is returned.
     */
    public static int getLockTaskFeatureBitmaskFromDTO(JobstepManageDedicatedDeviceMode jobstep) {
        int bitmask = 0; // Default value for below API 28

        StringBuilder logString = new StringBuilder();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (jobstep.LockTaskFeatureGlobalActions) {
                bitmask |= DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS;
                logString.append("LOCK_TASK_FEATURE_GLOBAL_ACTIONS, ");
            }
            if (jobstep.LockTaskFeatureHome) {
                bitmask |= DevicePolicyManager.LOCK_TASK_FEATURE_HOME;
                logString.append("LOCK_TASK_FEATURE_HOME, ");

                // Notifications and overview are only added inside the home branch, so
                // Notifications=true with Home=false produces no notification bit.
                if (jobstep.LockTaskFeatureNotifications) {
                    bitmask |= DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS;
                    logString.append("LOCK_TASK_FEATURE_NOTIFICATIONS, ");
                }

                if (jobstep.LockTaskFeatureOverview) {
                    bitmask |= DevicePolicyManager.LOCK_TASK_FEATURE_OVERVIEW;
                    logString.append("LOCK_TASK_FEATURE_OVERVIEW, ");
                }
            }
            if (jobstep.LockTaskFeatureKeyguard) {
                bitmask |= DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD;
                logString.append("LOCK_TASK_FEATURE_KEYGUARD, ");
            }
            if (jobstep.LockTaskFeatureSystemInfo) {
                bitmask |= DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO;
                logString.append("LOCK_TASK_FEATURE_SYSTEM_INFO, ");
            }
        }

        // Logs the enabled feature names with a trailing comma and space, or
        // LOCK_TASK_FEATURE_NONE when nothing was appended, which is always the case below P.
        Logger.info("setLockTaskFeatures(" + ((logString.length() > 0) ? logString : "LOCK_TASK_FEATURE_NONE" ) + ")");

        return bitmask;
    }

    /**
     * Re-raises notifications that dedicated mode may have held back. Only the Wi-Fi config check
     * is moved to an IO thread; the password, compliance and ApOpsUtil steps run on the caller's
     * thread.
     */
    private void showPendingNotifications() {
        // reshow potential info notifications (about managed Wifi configs) once ended
        Completable.fromAction(() -> {
                    WiFiConfigurationLogic.showNotificationIfConfigPending(context);
                }
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe();

        // reshow potential password notifications
        DeviceAdminReceiver.updatePasswordQualityNotification(context, "CALLER_DEDICATED_DEVICE_ADMIN_MODE_ENTERED");

        // schedule compliance check to restore compliance notification and possibly show password policy issue notification
        CheckComplianceWorker.scheduleUniqueWork(context);

        new ApOpsUtil(context).triggerNotificationIfNecessary(context);
    }

    /**
     * An empty array removes every package from the lock task allow-list, so no app can start lock
     * task mode under this admin.
     */
    public void clearLockTaskApps(){
        mDPM.setLockTaskPackages(mAdminName, new String[] {} );
    }

    public void disableDedicatedDeviceModeSettings() {
        Logger.info("Disabling dedicated device mode settings");
        sharedPreferencesUtil.saveBoolean("DEDICATED_DEVICE_MODE_ACTIVE", false);
        // Records the moment the mode was left, under the
        // DEDICATED_DEVICE_ADMIN_MODE_START_TIMESTAMP key.
        sharedPreferencesUtil.saveLong("DEDICATED_DEVICE_ADMIN_MODE_START_TIMESTAMP", System.currentTimeMillis());

        // Remove activity as launcher and disable dedicated device mode activity in system
        DeviceAdminReceiver.setOwnActivityAsLauncher(context, DedicatedDeviceModeActivity.class, false);
        DeviceAdminReceiver.enableActivity(context, DedicatedDeviceModeActivity.class, false);

        showPendingNotifications();

        String pref = sharedPreferencesUtil.get("AllowStatusBar");
        // A missing or empty preference counts as allowed, as does exactly "true"; any other
        // value, such as "TRUE" or "false", disables the status bar.
        boolean allowStatusBar = pref == null || pref.isEmpty() || pref.equals("true");

        mDPM.setStatusBarDisabled(mAdminName, !allowStatusBar);
    }

    /**
     * Accepts one or more bracketed key tokens written back to back. Example: "[Back][VolumeUp]"
     * matches, while "[Back] [Menu]", "[Home]" and "" do not. Null returns false before the
     * pattern is built.
     */
    public boolean isKeyCombinationValid(String combination) {
        if (combination == null)
            return false;

        List<String> possibleValues = Lists.newArrayList(
                "[VolumeUp]",
                "[VolumeDown]",
                "[Back]",
                "[Menu]");

        // split keys array by choices - and escape [ and ] with \[ and \]
        String regexSplit = Joiner.on("|")
                .join(possibleValues)
                .replace("[", "\\[")
                .replace("]", "\\]");

        // The regex pattern matches any sequence of one or more of the allowed keys
        Regex pattern = new Regex("^((" + regexSplit + "){1,})$");

        // Kotlin's Regex.matches tests the whole input, not a substring.
        return pattern.matches(combination);
    }

    /**
     * Only persists flags and applies nothing to the device. The clean-start flag is set to true
     * whether the mode is being switched on or off.
     */
    public void setDedicatedDeviceMode(boolean dedicatedDeviceModeOnOff) {
        if (dedicatedDeviceModeOnOff) {
            Logger.debug("Dedicated Device-Mode is being ACTIVATED via shared pref settings.");
        } else {
            Logger.debug("Dedicated Device-Mode is being DEACTIVATED via shared pref settings.");
        }
        sharedPreferencesUtil.saveBoolean("DEDICATED_DEVICE_MODE_ACTIVE", dedicatedDeviceModeOnOff);
        sharedPreferencesUtil.saveBoolean("DEDICATED_DEVICE_MODE_CLEAN_START_BOOLEAN", true);
    }

    public void setLockTaskApps(Set<String> lockTaskApps) {
        // A null set is treated as empty, which clears the allow-list in the same way as
        // clearLockTaskApps.
        if (lockTaskApps == null) {
            lockTaskApps = new HashSet<>();
        }

        String[] lockTaskAppsArray = lockTaskApps.toArray(new String[]{});
        mDPM.setLockTaskPackages(mAdminName, lockTaskAppsArray);
    }

    /**
     * Sets the lock task features on the DevicePolicyManager of the running dpc instance
     * <li>{@link DevicePolicyManager#LOCK_TASK_FEATURE_GLOBAL_ACTIONS}</li>
     * <li>{@link DevicePolicyManager#LOCK_TASK_FEATURE_HOME}</li>
     * <li>{@link DevicePolicyManager#LOCK_TASK_FEATURE_KEYGUARD}</li>
     * <li>{@link DevicePolicyManager#LOCK_TASK_FEATURE_NOTIFICATIONS}</li>
     * <li>{@link DevicePolicyManager#LOCK_TASK_FEATURE_OVERVIEW}</li>
     * <li>{@link DevicePolicyManager#LOCK_TASK_FEATURE_SYSTEM_INFO}</li>
     */
    public void setLockTaskFeatures(JobstepManageDedicatedDeviceMode jobstep) {
        // The bitmask is 0 below P. The keyguard call after it runs at every API level and depends
        // only on the keyguard flag, not on the bitmask.
        int bitmask = getLockTaskFeatureBitmaskFromDTO(jobstep);
        setLockTaskFeaturesWithBitmask(bitmask);

        // Disable the keyguard unless the keyguard lock task feature is allowed
        mDPM.setKeyguardDisabled(mAdminName, !jobstep.LockTaskFeatureKeyguard);
    }

    /**
     * Does nothing below Android P, where DevicePolicyManager.setLockTaskFeatures does not exist.
     */
    public void setLockTaskFeaturesWithBitmask(int bitmask){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Logger.debug("setLockTaskFeatures(" + bitmask + ")");
            mDPM.setLockTaskFeatures(mAdminName, bitmask);
        }
    }

    public void setStayOnWhilePluggedInGlobalSettings(boolean stayOnWhilePluggedInActive){
        // AC | USB | WIRELESS, plus DOCK from API 33 on
        int controlledFlags = stayOnWhilePluggedInActive ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? 15 : 7) : 0;

        // Example: true on API 33 writes "15", on API 30 writes "7"; false writes "0", so the
        // screen is not kept on for any power source.
        mDPM.setGlobalSetting(mAdminName, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, String.valueOf(controlledFlags));
    }

    /**
     * The flag is saved, and the activity enabled and made launcher, before the home intent is
     * sent, so the intent can reach that activity and the activity can read the active state from
     * preferences. Apps are suspended and the status bar disabled last.
     */
    public void startDedicatedDeviceMode() {
        Logger.info("Enabling dedicated device mode lock task, and apply settings");

        setDedicatedDeviceMode(true);

        NotificationUtil.cancelAllExceptWhitelisted(context);

        factory.getAppsUtil().getStockLauncher();

        DeviceAdminReceiver.enableActivity(context, DedicatedDeviceModeActivity.class, true);
        DeviceAdminReceiver.setOwnActivityAsLauncher(context, DedicatedDeviceModeActivity.class, true);

        Intent intent = Util.getHomeIntent();
        intent.putExtra("com.telledex.dpc.ui.activities.INTENT_EXTRA_REFRESH_DEDICATED_DEVICE_VIEW", true);
        intent.putExtra("com.telledex.dpc.ui.activities.INTENT_EXTRA_READ_SETTINGS_FROM_PREFS", true);
        // The two extras ask the receiving activity to refresh its dedicated view and read its
        // settings from preferences.
        context.startActivity(intent);

        ActivityManager mAM = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (mAM != null) {
            // getAppTasks returns only this app's own tasks, so only these are hidden from the
            // recents screen.
            List<ActivityManager.AppTask> tasklist = mAM.getAppTasks();
            if (tasklist != null && !tasklist.isEmpty()) {
                for (ActivityManager.AppTask task : tasklist) {
                    task.setExcludeFromRecents(true); // Removes from the recently used apps list
                }
            }
        }

       // Suspend or hide non-allowed apps
       DeviceAdminReceiver.suspendOrHideAllApps(context);
       // The status bar is always disabled on entry; AllowStatusBar is only consulted when leaving
       // the mode.
       mDPM.setStatusBarDisabled(mAdminName, true);
    }
}
