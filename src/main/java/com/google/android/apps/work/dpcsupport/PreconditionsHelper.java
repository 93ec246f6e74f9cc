/*
 * Checks what this app's own manifest declares and, when the app is device or profile owner, fixes
 * what it can at run time. ensureHasPermissions requires each listed permission to be requested in
 * the manifest and grants dangerous ones through DevicePolicyManager without asking the user.
 * ensureHasService requires a named service to be declared and exported, and enables it if it is
 * disabled. Both read the app's own PackageInfo and return false, rather than throwing, when that
 * or a required entry is missing.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

class PreconditionsHelper {
    private final ComponentName admin;
    private final Context context;
    private final DevicePolicyManagerHelper devicePolicyManagerHelper;

    PreconditionsHelper(Context context, ComponentName admin,
            DevicePolicyManagerHelper devicePolicyManagerHelper) {
        this.admin = admin;
        this.context = context;
        this.devicePolicyManagerHelper = devicePolicyManagerHelper;
    }

    /**
     * A service already marked enabled is left alone; otherwise the component in this app's
     * package is enabled with DONT_KILL_APP, so the running process is not stopped.
     */
    private void ensureServiceEnabled(ServiceInfo service) {
        if (service.enabled) return;
        Log.i("dpcsupport", String.format("Enabling service %s.", service.name));
        PackageManager manager = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, service.name);
        manager.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Logs and returns null if the app's own package cannot be found; both public checks treat
     * that as failure.
     */
    private PackageInfo getPackageInfo(int flags) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Could not find own package.", e);
            return null;
        }
        return packageInfo;
    }

    /**
     * The default and denied grant states both count as not granted.
     */
    private boolean hasPermissionGranted(ComponentName admin, String packageName,
            String permission) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        return devicePolicyManager
                .getPermissionGrantState(admin, packageName, permission)
                == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED;
    }

    /**
     * Masks off the flag bits so only the base protection level is compared. An unknown permission
     * counts as not dangerous and is never auto-granted.
     */
    private boolean isPermissionDangerous(String permission) {
        PermissionInfo permissionInfo;

        try {
            permissionInfo = context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Failed to look up permission.", e);
            return false;
        }
        return permissionInfo != null
                && (permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                == PermissionInfo.PROTECTION_DANGEROUS;
    }

    /**
     * Grants only when all three conditions hold: the app is device or profile owner, the
     * permission is dangerous, and it is not yet granted. Normal permissions need no grant and are
     * skipped.
     */
    private void maybeGrantDangerousPermission(String permission) {
        if (devicePolicyManagerHelper.isDeviceOrProfileOwner()
                && isPermissionDangerous(permission)
                && !hasPermissionGranted(admin, context.getPackageName(), permission)) {
            DevicePolicyManager dpm = (DevicePolicyManager) context
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
            dpm.setPermissionGrantState(
                    admin, context.getPackageName(),
                    permission,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        }
    }

    /**
     * Stops at the first required permission absent from the manifest and returns false, though
     * earlier permissions in the array may already have been granted by then. For example, for {A,
     * B} with only A declared, A may be granted and the call still returns false.
     */
    boolean ensureHasPermissions(String[] requiredPermissions) {
        PackageInfo packageInfo = getPackageInfo(PackageManager.GET_PERMISSIONS);
        if (packageInfo == null) return false;

        List<String> requestedPermissions =
                Arrays.asList(packageInfo.requestedPermissions);
        for (String permission : requiredPermissions) {
            if (!requestedPermissions.contains(permission)) {
                Log.e("dpcsupport", "Missing required permission from manifest: " + permission);
                return false;
            }
            maybeGrantDangerousPermission(permission);
        }
        return true;
    }

    /**
     * Matches the fully qualified class name exactly. A match that is not exported returns false
     * without enabling; no match, or no declared services at all, also returns false.
     */
    boolean ensureHasService(String className) {
        PackageInfo packageInfo = getPackageInfo(PackageManager.GET_SERVICES);
        if (packageInfo == null) return false;

        ServiceInfo[] serviceInfos = packageInfo.services;
        if (serviceInfos != null) {
            for (ServiceInfo service : serviceInfos) {
                if (service.name.equals(className)) {
                    if (!service.exported) {
                        Log.e("dpcsupport", String.format("Service %s not exported.", service.name));
                        return false;
                    }
                    ensureServiceEnabled(service);
                    return true;
                }
            }
        }

        return false;
    }
}
