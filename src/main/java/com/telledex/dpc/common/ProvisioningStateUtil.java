package com.telledex.dpc.common;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.model.EnrollmentMode;

import java.util.List;

import org.tinylog.Logger;

public class ProvisioningStateUtil {

    private final DevicePolicyManager mDPM;
    private Context context;



    public ProvisioningStateUtil(Context context) {
        this.context = context;

        mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static void enableProfile(Context context) {
        DevicePolicyManager localAndroidDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        localAndroidDPM.setProfileEnabled(DeviceAdminReceiver.getComponentName(context));
    }

    // === static helpers ======================================================================

    public static EnrollmentMode getEnrollmentMode(Context context) {
        // Stays Unknown when parsing succeeds but matches nothing, and when the fallback finds
        // neither owner role.
        EnrollmentMode result = EnrollmentMode.Unknown;
        try {
            PreferencesUtil prefs = new PreferencesUtil(context);
            // Only an exception from reading or parsing leads to the ownership-based fallback; a
            // stored mode always wins over the actual owner state.
            result = EnrollmentMode.Parse(prefs.get("enrollment_mode"));
        } catch (Exception e) {
            Logger.info("Could not get enrollmentMode. Switching to legacy fallback.");
            //fallback if no enrollmentMode is available yet. (aka legacy mode)
            if (ProvisioningStateUtil.isDeviceOwnerTelledexDPC(context)) {
                result = EnrollmentMode.FullyManagedDevice;
            } else if (ProvisioningStateUtil.isProfileOwnerTelledexDPC(context)) {
                result = EnrollmentMode.WorkProfile;
            }
        }
        return result;
    }

    public static boolean isActivePasswordSufficient(Context context, DevicePolicyManager dpm) {
        // From Android Q on, a device without a secure lock screen cannot meet any password
        // policy, so it counts as sufficient rather than leaving the user blocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SECURE_LOCK_SCREEN)) {
                Logger.info("isActivePasswordSufficient true: Device does not support lock screen.");
                return true;
            }
        }

        try {
            UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (um != null) {
                // Checked before asking the DevicePolicyManager; while the user is locked the
                // answer is false without querying it. Any exception also yields false.
                if (!um.isUserUnlocked()) {
                    Logger.info("isActivePasswordSufficient false: user is not unlocked.");
                    return false;
                }
            }

            return dpm.isActivePasswordSufficient();
        } catch (Exception e) {
            Logger.info("isActivePasswordSufficient false: " + e.getMessage());
            return false;
        }
    }

    public static boolean isActivePasswordSufficientForDeviceAndWP(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Without a DevicePolicyManager nothing is checked and the result is true.
        if (devicePolicyManager != null) {
            //first check main profile
            if (!isActivePasswordSufficient(context, devicePolicyManager)) {
                return false;
            }

            //in case we also have a work profile check with the parent instance
            if (ProvisioningStateUtil.isProfileOwnerTelledexDPC(context)) {
                // In a work profile the instance above only covers the profile's own password; the
                // parent instance checks the device lock screen as well.
                DevicePolicyManager parent = devicePolicyManager.getParentProfileInstance(DeviceAdminReceiver.getComponentName(context));
                if (!isActivePasswordSufficient(context, parent)) {
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean isDeviceOwnerTelledexDPC(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = context.getPackageName();
        return (dpm != null && dpm.isDeviceOwnerApp(packageName));
    }

    public static boolean isDeviceProvisioned(Context context) {
        try {
            // A missing setting reads as 0, meaning not provisioned. If the read throws, the
            // device is treated as provisioned, which makes isDeviceUnprovisionedAndNoDeviceOwner
            // false.
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) != 0;
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return true;
        }
    }

    public static boolean isDeviceUnprovisionedAndNoDeviceOwner(Context context) {
        return !ProvisioningStateUtil.isDeviceProvisioned(context) && !ProvisioningStateUtil.isManagedDevice(context);
    }

    public static boolean isManagedByTelledexDPC(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = context.getPackageName();
        return (dpm != null && (dpm.isProfileOwnerApp(packageName) || dpm.isDeviceOwnerApp(packageName)));
    }

    public static boolean isManagedDevice(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Only the active admins are checked for device ownership, not this package alone, so a
        // device owned by another app also counts as managed.
        List<ComponentName> activeAdmins = dpm.getActiveAdmins();
        if (activeAdmins == null) return false;

        for (ComponentName admin : activeAdmins) {
            if (dpm.isDeviceOwnerApp(admin.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isManagedProfileOwner(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        try {
            // Other exceptions are not caught and reach the caller.
            return dpm.isManagedProfile(DeviceAdminReceiver.getComponentName(context));
        } catch (SecurityException e) {
            // Thrown e.g. when the app is no longer an admin; treat as not a managed profile.
            return false;
        }
    }

    public static boolean isProfileOwnerTelledexDPC(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = context.getPackageName();
        return (dpm != null && dpm.isProfileOwnerApp(packageName));
    }

    public static boolean isProvisioningAllowed(Context context, String action) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isProvisioningAllowed(action);
    }

    public static boolean passwordNeedsChange(Context context) {
        PreferencesUtil prefs = new PreferencesUtil(context);
        // Both flags default to false when never stored.
        boolean passwordNeedsChangeByUser = prefs.getBoolean("PASSWORD_NEEDS_TO_BE_CHANGED_BY_USER");
        boolean profilePasswordNeedsChangeByUser = prefs.getBoolean("PROFILE_PASSWORD_NEEDS_TO_BE_CHANGED_BY_USER");
        return passwordNeedsChangeByUser || profilePasswordNeedsChangeByUser;
    }

    // === instance methods ============================================================================

    public EnrollmentMode getEnrollmentMode() {
        return getEnrollmentMode(context);
    }

    public boolean isDeviceOwnerTelledexDPC() {
        return isDeviceOwnerTelledexDPC(context);
    }

    /***
     * Returns true if the device is COPE (corporate owned, personally enabled) or DO mode.
     *
     * @return true if Organization-owned devices. In Android R and above, an organization
     * owned device either has a device owner or is organization-owned with
     * managed profile.
     * Returns false if organization is running on user-liable devices.
     *
     * @see DevicePolicyManager#isOrganizationOwnedDeviceWithManagedProfile()
     */
    public boolean isOrganizationOwnedDevice() {
        return isOrganizationOwnedDeviceWithManagedProfile() || isDeviceOwnerTelledexDPC();
    }

    /**
     * Returns true if this device is a COPE device.
     *
     * @return {@code true} on COPE devices.
     * <p>
     * On devices running Android R and above, returns true if the device is owned by this organization and
     * a managed profile is running on the device.
     * <p>
     * Otherwise returns false. including on Android Q and below. (see #isManagedProfileOwner for Android Q and below).
     */
    public boolean isOrganizationOwnedDeviceWithManagedProfile() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // isOrganizationOwnedDeviceWithManagedProfile exists only from Android R on; calling
            // it on older releases would fail.
            return mDPM.isOrganizationOwnedDeviceWithManagedProfile();
        } else {
            return false;
        }
    }

    public boolean isProfileOwnerTelledexDPC() {
        return isProfileOwnerTelledexDPC(context);
    }

}
