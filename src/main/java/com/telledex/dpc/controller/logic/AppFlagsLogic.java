/*
 * Applies per-app flags from configuration lists to the device's policy settings. Each flag is
 * matched by name, and the only one recognized, "AEWidgetFlag", adds or removes the package as a
 * cross-profile widget provider through the policy manager and admin component taken from the
 * factory at construction. Resetting a package removes it as a widget provider. Each change is
 * skipped unless the provisioning state reports this app as profile owner.
 */
package com.telledex.dpc.controller.logic;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.annotation.NonNull;

import com.telledex.dpc.common.Factory;
import com.telledex.dpc.rest.DataTransferObjects.AndroidAppGeneralFlag;
import com.telledex.dpc.rest.DataTransferObjects.AndroidAppGeneralFlagConfig;
import com.telledex.dpc.rest.DataTransferObjects.ApplicationInformationContainer;

import java.util.ArrayList;

public class AppFlagsLogic {
    @NonNull
    private Factory factory;
    @NonNull
    private final DevicePolicyManager mgr;
    @NonNull
    private ComponentName componentName;
    @NonNull
    private Context context;

    public AppFlagsLogic(@NonNull final Context context) {
        this(new Factory(context), context);
    }

    public AppFlagsLogic(@NonNull Factory factory, @NonNull final Context context) {
        this.factory = factory;
        this.mgr = factory.getDevicePolicyManager();
        this.componentName = factory.getAdminComponentName();
        this.context = context;
    }

    /**
     * Cross-profile widget providers are set by a profile owner, so when the provisioning check
     * fails the call returns with no change and no error; true adds the package, false removes it.
     */
    private void addOrRemoveWidgetProvider(final String packageName, final boolean isEnabledFlag) {
        if (factory.getProvisioningStateUtil().isProfileOwnerTelledexDPC()) {
            if (isEnabledFlag)
                mgr.addCrossProfileWidgetProvider(componentName, packageName);
            else
                mgr.removeCrossProfileWidgetProvider(componentName, packageName);
        }
    }

    public void resetAndroidFlags(final String packageName) {
        addOrRemoveWidgetProvider(packageName, false);
    }

    /**
     * Each container's appPackageLabel is used as the package name; an empty list changes nothing.
     */
    public void resetAndroidFlags(@NonNull final ArrayList<ApplicationInformationContainer> appInfos) {
        for (ApplicationInformationContainer app : appInfos) {
            resetAndroidFlags(app.appPackageLabel);
        }
    }

    public void setAndroidFlags(@NonNull final ArrayList<AndroidAppGeneralFlagConfig> configs) {
        for (AndroidAppGeneralFlagConfig config : configs) {
            for (AndroidAppGeneralFlag flag : config.ListOfAppGeneralFlags) {
                // Flag names other than "AEWidgetFlag" match no case and are ignored; FlagValue
                // true registers the package, false unregisters it.
                switch (flag.FlagName) {
                    case "AEWidgetFlag":
                        addOrRemoveWidgetProvider(config.PackageName, flag.FlagValue);
                        break;
                }
            }
        }
    }
}
