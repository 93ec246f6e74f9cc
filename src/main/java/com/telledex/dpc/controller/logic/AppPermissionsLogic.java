/*
 * Sets runtime permission grant states for installed apps through DevicePolicyManager, and keeps
 * per-package permission configs in a JSON file so they can be applied again later. The
 * setPermissions overloads skip apps targeting an SDK below M. For each grant whose permission the
 * app requests and that is dangerous, they call setPermission, which maps the requested state with
 * convertToAndroidGrantState before calling the platform. Saved configs are keyed by package name:
 * addToSavedPermissions merges into the file, reapplySavedPermissions replays every stored config,
 * and resetPermissionsToDefault drops one entry and resets that app's permissions. The device's
 * permission policy is read once in the constructor and only affects how the default state is
 * mapped.
 */
package com.telledex.dpc.controller.logic;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.text.TextUtils;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.R;
import com.telledex.dpc.common.FileUtil;
import com.telledex.dpc.rest.DataTransferObjects.AndroidAppPermissionConfig;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.AppPermissionGrant;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.Enums.PermissionGrantState;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tinylog.Logger;

public class AppPermissionsLogic {

    /**
     * Gson type shared by the read and write calls, so the file round-trips as a HashMap from
     * package name to config.
     */
    private final Type SAVE_TO_FILE_TYPE = new TypeToken<HashMap<String, AndroidAppPermissionConfig>>() {
    }.getType();
    private DevicePolicyManager devicePolicyManager;
    private ComponentName componentName;
    private Context context;
    /**
     * Cached at construction, so a policy change made after this object exists is not seen by
     * convertToAndroidGrantState.
     */
    private int permissionPolicy;

    public AppPermissionsLogic(Context context) {
        this.context = context;
        this.devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.componentName = DeviceAdminReceiver.getComponentName(context);
        permissionPolicy = devicePolicyManager.getPermissionPolicy(componentName);
    }

    /**
     * Returns the app's requested permissions that pass addPermissionIfValid, as a new list that
     * is never null; an empty name, unknown package or manifest without permissions yields an
     * empty list.
     */
    private List<String> getAppPermissions(String packageName) {
        List<String> appPermissions = new ArrayList<>();
        if (TextUtils.isEmpty(packageName)) {
            return appPermissions;
        }

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // API 33 and above use the PackageInfoFlags overload, older releases the int-flag
            // overload; both request the same permission data.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = packageManager.getPackageInfo(packageName, PackageManager
                        .PackageInfoFlags.of(PackageManager.GET_PERMISSIONS));
            } else {
                packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // packageInfo stays null here, so the check below returns the empty list.
            Logger.error("Could not retrieve info about the package: " + packageName);
        }
        if (packageInfo == null) {
            return appPermissions;
        }

        if (packageInfo.requestedPermissions == null)
            return appPermissions;

        //Only add permissions, that are dangerous and can be modified using
        // devicePolicyManager.setPermissionGrantState
        for (String permission : packageInfo.requestedPermissions){
            appPermissions = addPermissionIfValid(packageManager, appPermissions, permission);
        }
        return appPermissions;
    }

    /**
     * Any exception while reading the package, such as an unknown name, falls through to false, so
     * unknown apps are treated as non-legacy.
     */
    private boolean isLegacyApp(String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {

            PackageInfo packageInfo = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = packageManager.getPackageInfo(packageName, PackageManager
                        .PackageInfoFlags.of(PackageManager.GET_PERMISSIONS));
            } else {
                packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            }

            int targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
            // Apps with targetSdkVersion 1 to 22 count as legacy; 0 or a missing package counts as
            // not legacy and gives false.
            if (targetSdkVersion > 0 && targetSdkVersion < Build.VERSION_CODES.M) {
                return true;
            }

        } catch (Exception e) {
            Logger.debug("Check if legacy app: " + packageName + " not found.");
        }
        return false;
    }

    /**
     * Writes the whole map, replacing the file's previous contents; the return value is FileUtil's
     * success flag.
     */
    private boolean savePermissions(HashMap<String, AndroidAppPermissionConfig> permissions) {
        Logger.info("Saving permissions");
        return FileUtil.saveToFile(context, "Permissions.json", permissions, SAVE_TO_FILE_TYPE);
    }

    /**
     * Mutates and returns the same list it was given; a permission name the system does not know
     * is skipped without logging.
     */
    protected List<String> addPermissionIfValid(PackageManager packageManager, List<String> appPermissions,
                                                String permission) {

        PermissionInfo permissionInfo;
        try {
            permissionInfo = packageManager.getPermissionInfo(permission, 0);
            if (permissionInfo != null) {
                // Either test is enough: on P and later getProtection gives the base protection
                // type, and the mask test reads the same base bits from protectionLevel, e.g. a
                // dangerous level with extra flag bits still masks to PROTECTION_DANGEROUS.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && permissionInfo.getProtection() ==
                        PermissionInfo.PROTECTION_DANGEROUS)
                        || (permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                    appPermissions.add(permissionInfo.name);
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return appPermissions;
    }

    /**
     * A config replaces any stored config for the same package as a whole, grants included; if the
     * list repeats a package, the last one wins. Nothing is applied to the device here.
     */
    public boolean addToSavedPermissions(ArrayList<AndroidAppPermissionConfig> permissionsSettings) {
        HashMap<String, AndroidAppPermissionConfig> savedPermissions = readPermissions();
        for (AndroidAppPermissionConfig config : permissionsSettings) {
            savedPermissions.put(config.PackageName, config);
        }
        return savePermissions(savedPermissions);
    }

    /**
     * With useDefaultPolicy true, permission_default follows the device policy: under AUTO_GRANT
     * it becomes GRANTED, under AUTO_DENY DENIED. With false, permission_default always becomes
     * GRANT_STATE_DEFAULT.
     */
    protected int convertToAndroidGrantState(PermissionGrantState permissionGrantState, boolean
            useDefaultPolicy) {
        if (permissionGrantState == PermissionGrantState.permission_default && useDefaultPolicy) {
            if (permissionPolicy == DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT) {
                return DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED;
            } else if (permissionPolicy == DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY) {
                return DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED;
            } else {
                return DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT;
            }
        } else {
            //In any other case: Map telledex enum to android states
            switch (permissionGrantState) {
                case permission_deny:
                    return DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED;
                case permission_grant:
                    return DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED;
                default:
                    return DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT;
            }
        }
    }

    /**
     * Reads the file on every call, so each caller gets its own map; if FileUtil returns null, an
     * empty map is stored so the file exists afterwards.
     */
    public HashMap<String, AndroidAppPermissionConfig> readPermissions() {
        Logger.info("Loading permissions");

        HashMap<String, AndroidAppPermissionConfig> permissions = (HashMap<String, AndroidAppPermissionConfig>)
                FileUtil.readFromFile(context, "Permissions.json", SAVE_TO_FILE_TYPE);

        if (permissions == null) {
            //Nothing could be read: start with an empty map and store it
            permissions = new HashMap<>();
            savePermissions(permissions);
        }
        return permissions;
    }

    /**
     * HashMap order is unspecified, and the per-package results are discarded, so failures appear
     * only in the log.
     */
    public void reapplySavedPermissions() {
        HashMap<String, AndroidAppPermissionConfig> savedPermissions = readPermissions();
        for (Map.Entry<String, AndroidAppPermissionConfig> p : savedPermissions.entrySet()) {
            setPermissions(p.getValue());
        }
    }

    /**
     * Removes the saved entry first, so a later reapplySavedPermissions won't restore it; the file
     * is rewritten only if an entry was actually removed.
     */
    public AndroidJobstepResult resetPermissionsToDefault(String packageName) {
        HashMap<String, AndroidAppPermissionConfig> savedPermissions = readPermissions();
        if (savedPermissions.remove(packageName) != null) {
            savePermissions(savedPermissions);
        }
        boolean success = true;
        // Legacy apps are left untouched and the result stays OK; an unknown package also yields
        // no permissions and OK.
        if (!isLegacyApp(packageName)) {
            for (String appPermission : getAppPermissions(packageName)) {
                // Passing false keeps permission_default as GRANT_STATE_DEFAULT whatever the
                // device policy is.
                if (!setPermission(packageName, appPermission, PermissionGrantState.permission_default, false)) {
                    success = false;
                }
            }
        }

        AndroidJobstepResult result = new AndroidJobstepResult();
        // One failed permission marks the whole step as AppPermissionsError, but the loop still
        // tries every remaining permission.
        result.ErrorCodeForStep = success ? ErrorCode.OK : ErrorCode.AppPermissionsError;
        return result;
    }

    protected boolean setPermission(String packageName, String permission, PermissionGrantState grantState, boolean
            keepDefaultAsIs) {
        // keepDefaultAsIs is passed on as useDefaultPolicy, so callers passing true get the
        // policy-based mapping.
        int androidState = convertToAndroidGrantState(grantState, keepDefaultAsIs);
        boolean result = false;

        try {
            // A granted permission is first set to denied before it is reset to default
            if (devicePolicyManager.getPermissionGrantState(componentName, packageName, permission) ==
               DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED &&
                    androidState == DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT) {
                // The return value of this intermediate call is not checked; only the final call
                // below decides the result.
                devicePolicyManager.setPermissionGrantState(componentName, packageName, permission,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);
            }

            // Any exception from either platform call leaves result false, and it is reported
            // through the error log below.
            result = devicePolicyManager.setPermissionGrantState(componentName, packageName, permission,
                    androidState);
        } catch (Exception e) {
        }

        if (result) {
            Logger.debug("setPermissionGrantState: {} to {} for app {}", permission, grantState, packageName);
        } else {
            Logger.error("Could not set permission {} to {} for app {}", permission, grantState, packageName);
        }
        return result;
    }

    /**
     * The returned result starts as OK. For a legacy app it becomes an error with a localized
     * detail message, and no permission is touched.
     */
    public AndroidJobstepResult setPermissions(AndroidAppPermissionConfig permissionConfig) {
        Logger.info("Setting application permissions for app " + permissionConfig.PackageName);
        AndroidJobstepResult result = new AndroidJobstepResult();
        result.ErrorCodeForStep = ErrorCode.OK;

        if (isLegacyApp(permissionConfig.PackageName)) {
            result.ErrorCodeForStep = ErrorCode.AppPermissionsError;
            result.DetailedError = context.getString(R.string.error_bmc_permissions_legacy_app);

            Logger.error(result.DetailedError);
            return result;
        }

        boolean success = true;

        List<String> appPermissions = getAppPermissions(permissionConfig.PackageName);
        for (AppPermissionGrant p : permissionConfig.ListOfAppPermissionGrants) {
            // Grants for permissions the app does not request, or that are not dangerous, are
            // skipped without affecting success; e.g. a config with CAMERA and INTERNET only sets
            // CAMERA.
            if (appPermissions.contains(p.Permission)){
                if (!setPermission(permissionConfig.PackageName, p.Permission, p.PermissionGrantState, true)) {
                    success = false;
                }
            }
        }
        if (!success) {
            result.ErrorCodeForStep = ErrorCode.AppPermissionsError;
        }
        return result;
    }

    /**
     * Applies every config even after a failure and returns the result of the last failing one;
     * e.g. A fails, B succeeds, C fails gives C's result. An empty list gives OK.
     */
    public AndroidJobstepResult setPermissions(ArrayList<AndroidAppPermissionConfig> permissionsSettings) {
        AndroidJobstepResult result = new AndroidJobstepResult();
        result.ErrorCodeForStep = ErrorCode.OK;
        for (AndroidAppPermissionConfig config : permissionsSettings) {
            AndroidJobstepResult jobstepResult = setPermissions(config);
            if (jobstepResult.ErrorCodeForStep != ErrorCode.OK) {
                result = jobstepResult;
                //Don't break the loop on error
            }
        }
        return result;
    }
}
