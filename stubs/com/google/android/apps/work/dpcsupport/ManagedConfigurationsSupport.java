/*
 * Part of Google's DPC support library (dpcsupport), written from its callers: lets the Play Store
 * set managed configurations (application restrictions) through this app, the device or profile
 * owner, by way of ManagedConfigurationsProxyService.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

public class ManagedConfigurationsSupport {
    private final Context context;
    private final ComponentName admin;

    public ManagedConfigurationsSupport(Context context, ComponentName admin) {
        this.context = context;
        this.admin = admin;
    }

    /** Needs device or profile ownership and the exported proxy service in the manifest. */
    public void enableManagedConfigurations() {
        DevicePolicyManagerHelper devicePolicyManagerHelper = new DevicePolicyManagerHelper(context);
        if (!devicePolicyManagerHelper.isDeviceOrProfileOwner()) {
            Log.e("dpcsupport", "Managed configurations need a device or profile owner.");
            return;
        }
        if (!new PreconditionsHelper(context, admin, devicePolicyManagerHelper)
                .ensureHasService(ManagedConfigurationsProxyService.class.getName())) {
            Log.e("dpcsupport", "The manifest must declare the exported ManagedConfigurationsProxyService.");
            return;
        }
        ManagedConfigurationsProxyHandler.enable(context, admin);
    }
}
