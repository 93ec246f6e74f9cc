/*
 * Answers whether the calling app owns the device or a profile by asking the system device policy
 * service about the app's own package name.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

/**
 * A helper class to check device policy manager state.
 */
class DevicePolicyManagerHelper {
  private final Context context;
  private final DevicePolicyManager devicePolicyManager;

  DevicePolicyManagerHelper(Context context) {
    this.context = context;
    this.devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
  }

  /**
   * Profile ownership is checked only when device ownership is false.
   */
  boolean isDeviceOrProfileOwner() {
    return isDeviceOwner() || isProfileOwner();
  }

  boolean isDeviceOwner() {
    return devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
  }

  boolean isOrganizationOwnedDeviceWithManagedProfile() {
    // The platform method exists only from API level R; older devices report false without calling
    // it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      return devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile();
    } else {
      return false;
    }
  }

  boolean isProfileOwner() {
    return devicePolicyManager.isProfileOwnerApp(context.getPackageName());
  }
}
