package com.telledex.dpc;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

import com.telledex.dpc.common.AppsUtil;
import com.telledex.dpc.common.FileUtil;
import com.telledex.dpc.common.NotificationUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.common.model.EnrollmentMode;
import com.telledex.dpc.controller.constants.DeviceOrProfile;
import com.telledex.dpc.controller.constants.NotificationEnum;
import com.telledex.dpc.controller.logic.ManageDedicatedDeviceLogic;
import com.telledex.dpc.controller.logic.RestrictionProfileLogic;
import com.telledex.dpc.controller.logic.SecurityProfileLogic;
import com.telledex.dpc.provision.PostProvisioningTask;
import com.telledex.dpc.rest.DataTransferObjects.AndroidEnterpriseSecuritySpecificConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.GenericSecurityConfiguration;
import com.telledex.dpc.ui.activities.SecurityPasswordInfoDialogActivity;
import com.telledex.dpc.workers.CheckDedicatedDeviceModeWorker;
import com.telledex.dpc.workers.GetResetPasswordTokenWorker;
import com.telledex.dpc.wrapper.WorkManagerWrapper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

/**
 * The device admin of this DPC. Its static helpers apply the password compliance state (notifications
 * and suspended apps), the default and enrollment restrictions and the launcher activities; its
 * callbacks hand the system's admin events on to them.
 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {

    /**
     * Unique work name. With KEEP, a token fetch that is already waiting or running is not
     * replaced by a new request.
     */
    private static final String UNIQUE_GET_RESET_PASSWORD_TOKEN = "UNIQUE_GET_RESET_PASSWORD_TOKEN";

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdminReceiver.class);
    }

    /**
     * Suspends (or hides, where the system refuses to suspend) every app with a launcher icon while the
     * password is not compliant; in dedicated device mode every app but the allowed ones. Otherwise all
     * of them are released again.
     */
    public static void suspendOrHideAllApps(Context context) {
        PreferencesUtil prefs = new PreferencesUtil(context);
        HashSet<String> apps = AppsUtil.getAppsWithLauncherPlusFallback(context);
        HashSet<String> allowed = new HashSet<>();
        // Not compliant when the device or work profile password is insufficient, or when a change
        // is demanded.
        boolean passwordNotCompliant = !ProvisioningStateUtil.isActivePasswordSufficientForDeviceAndWP(context)
                || ProvisioningStateUtil.passwordNeedsChange(context);
        if (!passwordNotCompliant) {
            // If not compliant, allowed stays empty, so every launcher app is suspended. In
            // dedicated device mode only the lock task apps and their exceptions are allowed.
            allowed.addAll(prefs.getBoolean("DEDICATED_DEVICE_MODE_ACTIVE")
                    ? ManageDedicatedDeviceLogic.addLockTaskExceptions(prefs.getStringSetCopy("DEDICATED_DEVICE_MODE_APPS"),
                            prefs.getBoolean("DEDICATED_DEVICE_MODE_WEBAPP_COMPATIBILITY_MODE"), context)
                    : apps);
        }
        HashSet<String> toSuspend = new HashSet<>(apps);
        // Example: launcher apps {a,b,c} and dedicated apps {a,x} give toSuspend {b,c}.
        toSuspend.removeAll(allowed);
        // Releasing is limited to launcher apps, so x is dropped and only {a} is released. After
        // this step the two sets are disjoint.
        allowed.retainAll(apps);
        Logger.info("Suspending or hiding " + toSuspend.size() + " apps, releasing " + allowed.size() + " apps.");
        suspendOrHideAllApps(context, false, allowed);
        suspendOrHideAllApps(context, true, toSuspend);
    }

    /**
     * Suspends (true) or releases (false) the given apps, apart from the apps that must stay usable.
     * Apps the system refuses to suspend are hidden instead; releasing unhides them, but not the apps a
     * job has hidden (HIDDEN_APPS_SET).
     */
    public static void suspendOrHideAllApps(Context context, boolean suspend, HashSet<String> apps) {
        // DevicePolicyManager accepts the suspend calls only from the device or profile owner.
        if (!ProvisioningStateUtil.isManagedByTelledexDPC(context)) {
            Logger.warn("Apps can only be suspended or hidden as device or profile owner.");
            return;
        }
        HashSet<String> packages = new HashSet<>(apps);
        // The exceptions are never suspended here, and never released here either.
        packages.removeAll(AppsUtil.getAppExceptions(context, true));
        // Nothing is left to change, so no DevicePolicyManager call is made.
        if (packages.isEmpty()) {
            return;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Returns the packages the system refused to suspend. For a release the result is not
        // used.
        String[] notSuspended = dpm.setPackagesSuspended(getComponentName(context), packages.toArray(new String[0]), suspend);

        Set<String> hiddenByJob = new PreferencesUtil(context).getStringSetDontModify("HIDDEN_APPS_SET");
        // On suspend, only the refused packages are hidden. On release, all given packages are
        // unhidden, since any of them may have been hidden before.
        Collection<String> toHideOrUnhide = suspend ? Arrays.asList(notSuspended) : packages;
        AppsUtil appsUtil = new AppsUtil(context);
        for (String packageName : toHideOrUnhide) {
            // Apps hidden by a job stay hidden; this method never hides or unhides them.
            if (!hiddenByJob.contains(packageName)) {
                appsUtil.setApplicationHidden(packageName, suspend);
            }
        }
    }

    /**
     * Checks the active password of the device (and of the work profile) against the policy and the
     * "must be changed by the user" flags, shows or cancels the change-password notifications and
     * stores the result as PW_NOT_COMPLIANT. When that result changes, the apps are suspended or
     * released and an active kiosk screen is refreshed.
     */
    public static void updatePasswordQualityNotification(Context context, String caller) {
        if (!ProvisioningStateUtil.isManagedByTelledexDPC(context)) {
            return;
        }
        PreferencesUtil prefs = new PreferencesUtil(context);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        boolean compliant;
        // A profile owner checks two passwords: the profile's through dpm and the device's through
        // the parent instance. Both must be compliant.
        if (ProvisioningStateUtil.isProfileOwnerTelledexDPC(context)) {
            boolean profileCompliant = ProvisioningStateUtil.isActivePasswordSufficient(context, dpm)
                    && !prefs.getBoolean("PROFILE_PASSWORD_NEEDS_TO_BE_CHANGED_BY_USER");
            boolean deviceCompliant = ProvisioningStateUtil.isActivePasswordSufficient(context, dpm.getParentProfileInstance(getComponentName(context)))
                    && !prefs.getBoolean("PASSWORD_NEEDS_TO_BE_CHANGED_BY_USER");
            showOrCancelChangePasswordNotification(context, NotificationEnum.CHANGE_PROFILE_PASSWORD, profileCompliant);
            showOrCancelChangePasswordNotification(context, NotificationEnum.CHANGE_DEVICE_PASSWORD, deviceCompliant);
            compliant = profileCompliant && deviceCompliant;
        } else {
            compliant = ProvisioningStateUtil.isActivePasswordSufficient(context, dpm)
                    && !prefs.getBoolean("PASSWORD_NEEDS_TO_BE_CHANGED_BY_USER");
            showOrCancelChangePasswordNotification(context, NotificationEnum.CHANGE_DEVICE_PASSWORD, compliant);
        }
        Logger.info("Password compliance (" + caller + "): " + compliant);

        // PW_NOT_COMPLIANT holds the negation of compliant. Apps are suspended or released only
        // when that stored state flips, not on every check.
        if (prefs.getBoolean("PW_NOT_COMPLIANT") != !compliant) {
            prefs.saveBoolean("PW_NOT_COMPLIANT", !compliant);
            suspendOrHideAllApps(context);
            if (prefs.getBoolean("DEDICATED_DEVICE_MODE_ACTIVE")) {
                // Asks an open kiosk screen to redraw, so it shows the apps that were just
                // suspended or released.
                Intent refresh = new Intent("com.telledex.dpc.ui.activities.INTENT_ACTION_RECEIVE_PACKAGE_CHANGES");
                refresh.putExtra("com.telledex.dpc.ui.activities.INTENT_EXTRA_REFRESH_DEDICATED_DEVICE_VIEW", true);
                LocalBroadcastManager.getInstance(context).sendBroadcast(refresh);
            }
        }
    }

    private static void showOrCancelChangePasswordNotification(Context context, NotificationEnum notification, boolean compliant) {
        if (compliant) {
            NotificationUtil.cancel(context, notification.getId());
        } else {
            int title = notification == NotificationEnum.CHANGE_PROFILE_PASSWORD
                    ? R.string.notification_change_profile_password_title : R.string.notification_change_device_password_title;
            // While the password is not compliant, the change-password notification is
            // unclearable.
            showPasswordNotification(context, notification, context.getString(title),
                    context.getString(R.string.notification_change_password_text), true);
        }
    }

    /**
     * Tapping a password notification opens the screen that explains the password rules of the device
     * or the work profile.
     */
    private static void showPasswordNotification(Context context, NotificationEnum notification, String title, String text, boolean unclearable) {
        Intent intent = new Intent(context, SecurityPasswordInfoDialogActivity.class)
                .setAction(notification.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(NotificationUtil.INTENT_EXTRA_DEVICE_OR_PROFILE, notification.getDeviceOrProfile().toString())
                .putExtra(NotificationUtil.INTENT_NOTIFICATION_TITLE, title);
        // The request code is the notification id, so each notification keeps its own
        // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras (title, device or profile) of an
        // earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notification.getId(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationUtil.showNotification(context, title, text, notification, NotificationUtil.Channel.PASSWORD_POLICY,
                pendingIntent, !unclearable, unclearable);
    }

    /**
     * Fetches the reset password token from the server (once per unique run; the worker retries until
     * the device is enrolled and the token is set).
     */
    public static void sendCheckResetPasswordToken(Context context) {
        WorkManagerWrapper workManagerWrapper = new WorkManagerWrapper(context);
        // Without an initialized WorkManager, no fetch is scheduled.
        if (workManagerWrapper.isInitialized()) {
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(GetResetPasswordTokenWorker.class)
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build();
            workManagerWrapper.beginUniqueWork(UNIQUE_GET_RESET_PASSWORD_TOKEN, ExistingWorkPolicy.KEEP, request).enqueue();
        }
    }

    /**
     * The password policy has changed: the compliance is checked now, or, while the keyguard is locked
     * (the active password can't be judged then), when the user is present again.
     */
    public static void sendPasswordRequirementsChanged(Context context) {
        PreferencesUtil prefs = new PreferencesUtil(context);
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // While the keyguard is locked, only the flag is stored. doUpdatePasswordNotification
        // reports it to whoever runs the check later.
        if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
            Logger.info("Password requirements changed while keyguard is locked: notification is updated when the user is present.");
            prefs.saveBoolean("UPDATE_PASSWORD_SUFFICIENCY_NOTIFICATION", true);
            return;
        }
        // Cleared first, so a check already done here is not repeated later.
        prefs.saveBoolean("UPDATE_PASSWORD_SUFFICIENCY_NOTIFICATION", false);
        updatePasswordQualityNotification(context, "CALLER_PASSWORD_REQUIREMENTS_CHANGED");
    }

    public static boolean doUpdatePasswordNotification(Context context) {
        return new PreferencesUtil(context).getBoolean("UPDATE_PASSWORD_SUFFICIENCY_NOTIFICATION");
    }

    /**
     * True when a security job left a device (parent profile) policy pending for this work profile.
     */
    public static boolean doUpdateParentProfilePolicy(Context context) {
        // Only a profile owner has a parent profile, so the flag is ignored otherwise.
        return ProvisioningStateUtil.isProfileOwnerTelledexDPC(context)
                && new PreferencesUtil(context).getBoolean("PENDING_PARENT_PROFILE_POLICY");
    }

    /**
     * Applies the pending device policy (saved by the security job as file "SecurityProfile") once the
     * active password is sufficient. Returns false while it stays pending.
     */
    public static boolean setParentProfilePolicy(Context context) {
        SecurityProfileLogic securityProfileLogic = new SecurityProfileLogic(context);
        // File and flag are kept, so the next password change tries again.
        if (!securityProfileLogic.isActivePasswordSufficient()) {
            Logger.info("Pending parent profile policy is kept until the active password is sufficient.");
            return false;
        }
        PreferencesUtil prefs = new PreferencesUtil(context);
        GenericSecurityConfiguration configuration = FileUtil.readFromFile(context, "SecurityProfile", GenericSecurityConfiguration.class);
        if (configuration != null) {
            Logger.info("Applying pending parent profile policy.");
            // The configuration goes to the device (parent) password. The original controller is
            // restored afterwards.
            securityProfileLogic.switchToParentController();
            securityProfileLogic.setCurrentMode(SecurityProfileLogic.ECurrentMode.ProfileOwnerDevice);
            securityProfileLogic.installConfigInner(configuration.securitySettings,
                    (AndroidEnterpriseSecuritySpecificConfiguration) configuration.specificConfigurations.get(0));
            securityProfileLogic.restoreOriginalController();
        }
        // The flag and file are cleared even when no file was found, so a missing file does not
        // keep the policy pending for good.
        prefs.saveBoolean("PENDING_PARENT_PROFILE_POLICY", false);
        context.deleteFile("SecurityProfile");
        return true;
    }

    /**
     * Applies the Android Enterprise default restriction set once, after an update from a version up to
     * 21.R2 that did not record it.
     */
    public static void setDefaultRestrictionsForVersionBelowFor21R2(Context context) {
        setDefaultRestrictions(context);
    }

    /**
     * Applies the Android Enterprise default restriction set when the device has just been provisioned;
     * as device owner the enrollment restrictions are added until the enrollment is finished.
     */
    public static void setDefaultRestrictionsForEnrollmentMode(Context context) {
        setDefaultRestrictions(context);
        if (ProvisioningStateUtil.isDeviceOwnerTelledexDPC(context)) {
            setAdditionalDeviceOwnerEnrollmentRestrictions(context, true);
        }
    }

    private static void setDefaultRestrictions(Context context) {
        PreferencesUtil prefs = new PreferencesUtil(context);
        // The stored flag makes this a one-time step, shared by the update path and the enrollment
        // path.
        if (!ProvisioningStateUtil.isManagedByTelledexDPC(context) || prefs.getBoolean("android enterprise default restriction set")) {
            return;
        }
        Logger.info("Setting the Android Enterprise default restrictions.");
        new RestrictionProfileLogic(context).resetSpecificAndroidEnterpriseSettings();
        prefs.saveBoolean("android enterprise default restriction set", true);
    }

    /**
     * While a device owner enrollment runs (this app as lock task launcher), safe boot is disallowed,
     * so the enrollment screen can't be left by a restart into safe mode.
     */
    public static void setAdditionalDeviceOwnerEnrollmentRestrictions(Context context, boolean active) {
        PreferencesUtil prefs = new PreferencesUtil(context);
        // Skipped when the restriction is already in the requested state, so repeated calls leave
        // DevicePolicyManager alone.
        if (!ProvisioningStateUtil.isDeviceOwnerTelledexDPC(context) || prefs.getBoolean("ENROLLMENT_RESTRICTIONS_SET") == active) {
            return;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (active) {
            dpm.addUserRestriction(getComponentName(context), UserManager.DISALLOW_SAFE_BOOT);
        } else {
            dpm.clearUserRestriction(getComponentName(context), UserManager.DISALLOW_SAFE_BOOT);
        }
        prefs.saveBoolean("ENROLLMENT_RESTRICTIONS_SET", active);
    }

    /**
     * Makes (or stops making) the given activity of this app the persistent HOME activity.
     */
    public static void setOwnActivityAsLauncher(Context context, Class<?> activity, boolean asLauncher) {
        if (!ProvisioningStateUtil.isDeviceOwnerTelledexDPC(context)) {
            return;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (asLauncher) {
            // MAIN with HOME and DEFAULT is the filter the system uses to pick the launcher.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_HOME);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            dpm.addPersistentPreferredActivity(getComponentName(context), filter, new ComponentName(context, activity));
        } else {
            // Clears every persistent preferred activity of this package, not only the given
            // activity.
            dpm.clearPackagePersistentPreferredActivities(getComponentName(context), context.getPackageName());
        }
    }

    public static void enableActivity(Context context, Class<?> activity, boolean enable) {
        // DONT_KILL_APP keeps this app's process running while its own component is toggled.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, activity),
                enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * The system screen for a new password: of the device (for a work profile: its parent) or of the
     * work profile.
     */
    public static Intent getPasswordChangeIntent(Context context, DeviceOrProfile deviceOrProfile) {
        // For a profile owner, anything but PROFILE (DEVICE, or null) means the parent profile
        // password.
        if (ProvisioningStateUtil.isProfileOwnerTelledexDPC(context) && deviceOrProfile != DeviceOrProfile.PROFILE) {
            return new Intent(DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD);
        }
        return new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
    }

    /**
     * For a profile owner the events of the parent user concern the device password.
     */
    private static DeviceOrProfile getDeviceOrProfile(Context context, UserHandle user) {
        // A device owner always gets DEVICE. A profile owner gets PROFILE only for its own user.
        return ProvisioningStateUtil.isProfileOwnerTelledexDPC(context) && Process.myUserHandle().equals(user)
                ? DeviceOrProfile.PROFILE : DeviceOrProfile.DEVICE;
    }

    @Override
    public void onEnabled(@NonNull Context context, @NonNull Intent intent) {
        Logger.info("Device admin enabled.");
    }

    @Override
    public void onProfileProvisioningComplete(@NonNull Context context, @NonNull Intent intent) {
        Logger.info("Profile provisioning complete.");
        // Default and enrollment restrictions are set before the enrollment screen starts.
        setDefaultRestrictionsForEnrollmentMode(context);
        new PostProvisioningTask(context).startEnrollmentActivity(intent);
    }

    /**
     * A password set by the admin (reset by token) is the change reported right after; any later change
     * is the user's own, which clears the "must be changed by the user" flag.
     */
    @Override
    public void onPasswordChanged(@NonNull Context context, @NonNull Intent intent, @NonNull UserHandle user) {
        // Selects the key set, e.g. "PROFILE_PASSWORD_WAS_RESET_BY_ADMIN" for the work profile and
        // "PASSWORD_WAS_RESET_BY_ADMIN" for the device.
        String prefix = getDeviceOrProfile(context, user) == DeviceOrProfile.PROFILE ? "PROFILE_" : "";
        PreferencesUtil prefs = new PreferencesUtil(context);
        // The first change after an admin reset only uses up this flag. The "must be changed by
        // the user" flag stays set.
        if (prefs.getBoolean(prefix + "PASSWORD_WAS_RESET_BY_ADMIN")) {
            prefs.saveBoolean(prefix + "PASSWORD_WAS_RESET_BY_ADMIN", false);
        } else {
            prefs.saveBoolean(prefix + "PASSWORD_NEEDS_TO_BE_CHANGED_BY_USER", false);
        }
        Logger.info("Password changed (" + prefix + "PASSWORD_NEEDS_TO_BE_CHANGED_BY_USER: "
                + prefs.getBoolean(prefix + "PASSWORD_NEEDS_TO_BE_CHANGED_BY_USER") + ")");
        // A new password may now be sufficient for the pending device policy.
        if (doUpdateParentProfilePolicy(context)) {
            setParentProfilePolicy(context);
        }
        updatePasswordQualityNotification(context, "CALLER_PASSWORD_CHANGED");
    }

    @Override
    public void onPasswordFailed(@NonNull Context context, @NonNull Intent intent, @NonNull UserHandle user) {
        boolean profile = getDeviceOrProfile(context, user) == DeviceOrProfile.PROFILE;
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // For a profile owner, the device's failed attempts are read from the parent instance.
        if (!profile && ProvisioningStateUtil.isProfileOwnerTelledexDPC(context)) {
            dpm = dpm.getParentProfileInstance(getComponentName(context));
        }
        int attempts = dpm.getCurrentFailedPasswordAttempts();
        Logger.warn("Password failed, attempts: " + attempts);
        // The failed-password notification can be cleared, and a later success cancels it.
        showPasswordNotification(context, profile ? NotificationEnum.PASSWORD_PROFILE_FAILED : NotificationEnum.PASSWORD_DEVICE_FAILED,
                context.getString(profile ? R.string.notification_password_profile_failed_title : R.string.notification_password_device_failed_title),
                context.getString(R.string.notification_password_failed_text, attempts), false);
    }

    @Override
    public void onPasswordSucceeded(@NonNull Context context, @NonNull Intent intent, @NonNull UserHandle user) {
        boolean profile = getDeviceOrProfile(context, user) == DeviceOrProfile.PROFILE;
        // Cancels only the failed notification of the same device or profile.
        NotificationUtil.cancel(context, (profile ? NotificationEnum.PASSWORD_PROFILE_FAILED : NotificationEnum.PASSWORD_DEVICE_FAILED).getId());
    }

    @Override
    public void onPasswordExpiring(@NonNull Context context, @NonNull Intent intent, @NonNull UserHandle user) {
        boolean profile = getDeviceOrProfile(context, user) == DeviceOrProfile.PROFILE;
        Logger.info("Password expiring (" + (profile ? "work profile" : "device") + ")");
        showPasswordNotification(context, profile ? NotificationEnum.PASSWORD_PROFILE_EXPIRED : NotificationEnum.PASSWORD_DEVICE_EXPIRED,
                context.getString(profile ? R.string.notification_password_profile_expired_title : R.string.notification_password_device_expired_title),
                context.getString(R.string.notification_password_expired_text), false);
    }

    @Override
    public void onLockTaskModeEntering(@NonNull Context context, @NonNull Intent intent, @NonNull String pkg) {
        Logger.info("Lock task mode entered by " + pkg);
    }

    /**
     * Leaving lock task while dedicated device mode is still active (not for the admin mode) lets the
     * watchdog start it again.
     */
    @Override
    public void onLockTaskModeExiting(@NonNull Context context, @NonNull Intent intent) {
        Logger.info("Lock task mode exited.");
        // Only dedicated device enrollment with the mode still active. Zero delay starts the check
        // at once.
        if (ProvisioningStateUtil.getEnrollmentMode(context) == EnrollmentMode.DedicatedDevice
                && new PreferencesUtil(context).getBoolean("DEDICATED_DEVICE_MODE_ACTIVE")) {
            CheckDedicatedDeviceModeWorker.scheduleUniqueWork(context, 0, TimeUnit.SECONDS);
        }
    }
}
