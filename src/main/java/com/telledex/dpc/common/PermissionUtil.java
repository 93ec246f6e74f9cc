/*
 * Manages this app's own runtime permissions through DevicePolicyManager when it is device or
 * profile owner. autoGrantRequestedPermissionsToSelf reads the permissions declared in the app's
 * manifest, keeps those with dangerous protection, drops the removal candidates and sets each
 * remaining one to GRANTED through grantPermission. autoRemoveRequestedPermissionsNoLongerNeeded
 * resets every removal candidate to the DEFAULT grant state and then clears the
 * PENDING_PERMISSION_REMOVAL preference. Static helpers request one permission from an Activity,
 * showing a rationale dialog first when the platform asks for it. The policy manager, admin
 * component and preferences are fixed in the constructor and shared by all instance methods.
 */
package com.telledex.dpc.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import androidx.annotation.IntDef;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.tinylog.Logger;

/*
 * Grants the requested runtime permissions to ourself, removes permissions which are
 * no longer needed and checks whether some runtime permission was actually granted.
 */
public class PermissionUtil {

	private final Context mContext;
	private final DevicePolicyManager mDevicePolicyManager;
	private final String mPackageName;
	/**
	 * Admin passed to every get/setPermissionGrantState call; those calls always target
	 * mPackageName, this app itself.
	 */
	private final ComponentName mAdminComponentName;
	private final IPreferencesUtil mPreferencesUtil;

	/**
	 * Limits annotated int parameters to the three grant states; with source retention it only
	 * guides lint checks.
	 */
	@IntDef(value = {
			DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT,
			DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
			DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED
	})
	@Retention(RetentionPolicy.SOURCE)
	public @interface PermissionGrantState {
	}

	/**
	 * The policy manager, admin component and preferences come from the factory; only the package
	 * name is read from the context.
	 */
	public PermissionUtil(Context context, Factory factory) {
		mContext = context;
		mDevicePolicyManager = factory.getDevicePolicyManager();
		mPackageName = context.getPackageName();
		mAdminComponentName = factory.getAdminComponentName();
		mPreferencesUtil = factory.getPreferencesUtil();
	}

	/**
	 * Turns a grant state into a log label; any other value falls back to its digits, so 7 gives
	 * "7".
	 */
	private String getGrantState(@PermissionGrantState int state) {
		String result;

		switch (state) {
			case DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT:
				result = "DEFAULT";
				break;
			case DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED:
				result = "GRANTED";
				break;
			case DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED:
				result = "DENIED";
				break;
			default:
				result = String.valueOf(state);

		}

		return result;
	}

	/**
	 * Return list of permissions which are potential candidates for removal. We need to handle the API differences between different Android versions
	 * This list is applied to the auto removal feature
	 *
	 * @return a list of all permissions which need to be removed (like Camera)
	 */
	private List<String> getPermissionsToRemove() {
		List<String> permissions = new ArrayList<>();

		// The three location permissions are candidates only from Android 12 on; CAMERA always is,
		// so below 12 the list holds just CAMERA.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
			permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		permissions.add(Manifest.permission.CAMERA);

		return permissions;
	}


	/**
	 * Lists the permissions this app's manifest requests whose protection is dangerous, in
	 * manifest order.
	 */
	private List<String> getRuntimePermissions() {
		PackageManager packageManager = mContext.getPackageManager();
		List<String> listOfPermissions = new ArrayList<>();

		PackageInfo packageInfo;
		try {
			// The PackageInfoFlags overload exists from Android 13; earlier versions need the
			// deprecated int overload.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				packageInfo = packageManager.getPackageInfo(mPackageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS));
			} else {
				//noinspection deprecation
				packageInfo = packageManager.getPackageInfo(mPackageName, PackageManager.GET_PERMISSIONS);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error("Could not retrieve info about the package: " + mPackageName, e);
			// An empty list makes the auto-grant loop a no-op.
			return listOfPermissions;
		}

		// requestedPermissions is null when the manifest requests nothing, which also yields an
		// empty list.
		if (packageInfo != null && packageInfo.requestedPermissions != null) {
			for (String permission : packageInfo.requestedPermissions) {
				if (isRuntimePermission(packageManager, permission)) {
					listOfPermissions.add(permission);
				}
			}
		}

		return listOfPermissions;
	}

	/**
	 * Treats a permission as available when Manifest.permission has a matching constant:
	 * "android.permission.CAMERA" is stripped to "CAMERA" and looked up ignoring case. Names
	 * without that prefix are never checked and count as available.
	 */
	private boolean isAvailableOnAndroidVersion(String permission) {
		boolean result = true;

		try {
			if (permission.startsWith("android.permission.")) {
				Class permissions = Manifest.permission.class;
				permission = permission.replaceFirst("android.permission.","");
				// Only whether this throws NoSuchFieldException matters; the found field is
				// unused.
				ReflectionUtil.findFieldIgnoreCase(permissions, permission.trim().toUpperCase(Locale.ROOT));
			}
		} catch (NoSuchFieldException e) {
			result = false;
			Logger.info("Permission not available for installed Android version: " + permission);
		}
		return result;
	}

	/**
	 * Unknown permissions leave the result false, so they are never auto-granted.
	 */
	private boolean isRuntimePermission(PackageManager packageManager, String permission) {
		boolean isRuntimePermission = false;

		try {
			PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
			if (permissionInfo != null) {
				// Is the protection level dangerous?
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					// getProtection() exists from Android 9; before that PROTECTION_MASK_BASE
					// strips the extra flag bits so only the base level is compared.
					isRuntimePermission = (permissionInfo.getProtection() == PermissionInfo.PROTECTION_DANGEROUS);
				} else {
					isRuntimePermission = ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Ignore this log message on devices where this just simply does not make sense.
			if (isAvailableOnAndroidVersion(permission)) {
				// Reached only when Manifest.permission defines the name, so permissions unknown
				// to this Android version stay silent.
				Logger.warn("Could not retrieve info about the permission: " + permission);
			}
		}
		return isRuntimePermission;
	}

	/**
	 * Sets the given permission grant state only if it differs from the current one.
	 *
	 * @param permission Permission in question.
	 * @param grant State we want to apply.
	 */
	@SuppressWarnings("SameParameterValue")
    private void removePermission(final String permission, @PermissionGrantState final int grant) {
		// A permission already in the wanted state is only logged, not set again.
		int grantState = mDevicePolicyManager.getPermissionGrantState(mAdminComponentName, mPackageName, permission);

        // If settings differ, change them!
        if (grantState != grant) {
            Logger.info("Removing: " + permission);
            // A permission can be granted while its policy state is DEFAULT, so the live check is
            // needed as well.
            boolean isCurrentlyGranted = (ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED);
            // Only a move to DENIED from a granted state sets the flag; the DEFAULT passed by
            // autoRemoveRequestedPermissionsNoLongerNeeded never does.
            if ((grant == DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED)
                    && ((grantState == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED) || isCurrentlyGranted)) {
                Logger.info("Denying previously granted permission will force stop the DPC now.");
                mPreferencesUtil.saveBoolean("PENDING_PERMISSION_REMOVAL",true);
            }

            boolean result = mDevicePolicyManager.setPermissionGrantState(mAdminComponentName, mPackageName, permission, grant);
            // Reading the state back lets the log and the failure check show the state really in
            // effect.
            grantState = mDevicePolicyManager.getPermissionGrantState(mAdminComponentName, mPackageName, permission);
            Logger.info("Success: {} (current grant state: {})", result, getGrantState(grantState));

            // Failure is only logged; with no return value the caller cannot see it.
            if (!result || (grantState != grant)) {
				Logger.warn("Failed to remove permission: " + permission);
			}

		} else {
            Logger.info("Skipping removal of permission {} (current grant state: {})", permission, getGrantState(grantState));
		}
	}

	/**
	 * Filters the given list in place and returns that same list, so callers may ignore the return
	 * value.
	 */
	@TargetApi(Build.VERSION_CODES.Q)
	private List<String> removeUnusedPermissionsFromList(List<String> inputList) {
        // Below Android 10 fine and coarse location are dropped too; List.remove ignores names not
        // in the list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            inputList.remove(Manifest.permission.ACCESS_FINE_LOCATION);
            inputList.remove(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // Removal candidates are never auto-granted; for example on Android 12 a requested CAMERA
        // and ACCESS_FINE_LOCATION both leave the list.
        List<String> permissions = getPermissionsToRemove();
        for (String permission : permissions) {
            inputList.remove(permission);
        }

        return inputList;
    }

	/**
	 * Assumes some runtime permission specified at requestCode to be requested.
	 * If permission is already granted, this returns true.
	 * Else, it will request it and return false.
	 */
	public static boolean requestPermission(final Activity activity, final String permission, final int requestCode, String rationale) {
		// check if permission is granted, if not get it via a runtime request!
		boolean permissionGranted = checkPermissionGranted(activity, permission);
		// The result reflects only the current state: after a request false is returned at once,
		// and the user's answer arrives later through the activity's permission result callback
		// with this requestCode.
		if (! permissionGranted) {
			// When the platform wants a rationale, the request is sent only after the user presses
			// OK in the dialog.
			if (shouldShowRequestPermissionRationale(activity, permission)) {
				DialogInterface.OnClickListener handler = (dialog, id) -> activity.requestPermissions(new String[]{permission}, requestCode);
				DialogUtil.showMessageOKCancel(activity, rationale, handler);
			} else {
				requestPermissions(activity, new String[]{permission}, requestCode);
			}
		}
		return permissionGranted;
	}

	private static boolean checkPermissionGranted(Activity activity, String permission) {
		int status = ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission);
		return status == PackageManager.PERMISSION_GRANTED;
	}

	private static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	private static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
	}

	/**
	 * Auto-grants all requested runtime permissions to ourselves, except the ones
	 * which are no longer needed.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void autoGrantRequestedPermissionsToSelf() {
		// Grants are attempted only when ProvisioningStateUtil reports this app as managing the
		// device or profile, since setting grant states needs owner rights; otherwise a line is
		// logged.
		if (ProvisioningStateUtil.isManagedByTelledexDPC(mContext)) {
			Logger.info("Requesting permissions for DPC");
			List<String> runtimePermissions = getRuntimePermissions();
			removeUnusedPermissionsFromList(runtimePermissions);
			for (String permission : runtimePermissions) {
				// false means permissions already GRANTED are skipped instead of being set again.
				grantPermission(permission, false);
			}
		} else {
			Logger.info("Not requesting permissions, because we are neither device nor profile owner.");
		}
	}

	/**
	 * Start removal of runtime permissions to ourselves.
	 * This allows the managed profile owner to disable the runtime permission in UI.
	 */
	public void autoRemoveRequestedPermissionsNoLongerNeeded() {
        if (ProvisioningStateUtil.isManagedByTelledexDPC(mContext)) {
            Logger.info("Removing permissions which are no longer needed");
			// Each candidate goes back to DEFAULT, handing the choice back to the user instead of
			// the policy.
			List<String> permissions = getPermissionsToRemove();
			for (String permission : permissions) {
                removePermission(permission, DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);
			}
			// The flag is cleared after the loop no matter what each removal did.
			mPreferencesUtil.saveBoolean("PENDING_PERMISSION_REMOVAL",false);
        } else {
            Logger.info("Not removing permissions, because we are neither device nor profile owner.");
        }
    }


	/**
     * Checks whether the given permission is granted to ourselves.
     */
    @TargetApi(Build.VERSION_CODES.S)
    public boolean checkSelfPermissionGranted(String permission) {
        // Checks the live permission, whether it was granted by policy or by the user.
        return (ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /*
     * Only sets the grant state, if it has not been granted yet or if forced.
     */
    @TargetApi(Build.VERSION_CODES.M)
	public boolean grantPermission(final String permission, boolean forceApplyToRuntimePermission) {

        // Returns true when the permission is already GRANTED and not forced; otherwise returns
        // the result of setPermissionGrantState, or false after a SecurityException.
        final int grantState = mDevicePolicyManager.getPermissionGrantState(mAdminComponentName, mPackageName, permission);
        boolean result;

		if ((grantState == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED) && !forceApplyToRuntimePermission) {
            Logger.info("Skipping auto-granting {} (current grant state: GRANTED)", permission);
            result = true;
        } else {
			Logger.info("Granting: " + permission);
            try {
                result = mDevicePolicyManager.setPermissionGrantState(mAdminComponentName, mPackageName, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            } catch (SecurityException exception) {
                Logger.debug(exception, "Security exception during auto-grant. Message:" + exception.getLocalizedMessage());
                Logger.warn("Security exception during auto-grant of permission " + permission + ". Message:" + exception.getLocalizedMessage());
                result = false;
            }

            int currentPermissionState = mDevicePolicyManager.getPermissionGrantState(mAdminComponentName, mPackageName, permission);
            // The read-back state only decides which line is logged; the returned value stays the
            // call's result.
            if (result && (currentPermissionState == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)) {
                Logger.info("Success: {} (current grant state: {})", result, getGrantState(currentPermissionState));
            } else {
                Logger.warn("Failed to auto grant permission to self: " + permission);
                if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission)) {
                    Logger.debug("This is a know bug in Android 10.");
                }
            }
        }

        return result;
	}
}
