/*
 * Part of Google's DPC support library (dpcsupport), written from its callers: hides the named
 * installer apps as device or profile owner, so that apps come through managed Google Play only.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.List;

class DisableSystemInstallers {
    private final ComponentName admin;
    private final DevicePolicyManager devicePolicyManager;

    DisableSystemInstallers(Context context, ComponentName admin) {
        this.admin = admin;
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    void cleanUpBlacklistedInstallers(List<String> installerPackages) {
        for (String packageName : installerPackages) {
            Log.i("dpcsupport", "Hiding installer " + packageName);
            devicePolicyManager.setApplicationHidden(admin, packageName, true);
        }
    }
}
