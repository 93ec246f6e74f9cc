/*
 * Turns on the work account authenticator and waits until AccountManager lists it. For a device or
 * profile owner, it first sets enableWorkAccountAdmin in the GMS app's restrictions. It then asks
 * WorkAccountApiHelper to enable the authenticator and polls once a second for up to four minutes.
 * The method blocks throughout and returns null on success or a timeout error otherwise.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Helper to enable the work authenticator.
 */
class WorkAccountAuthenticatorEnabler {
    /**
     * One second: the pause between polls.
     */
    static final int ENABLE_WORK_AUTHENTICATOR_WAIT_INTERVAL_MS = (int)
            TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
    /**
     * Four minutes, which is 240000 ms: the polling limit.
     */
    static final int ENABLE_WORK_AUTHENTICATOR_TIMEOUT_MS = (int)
            TimeUnit.MILLISECONDS.convert(4, TimeUnit.MINUTES);
    private final ComponentName admin;
    private final Context context;
    private final DevicePolicyManagerHelper devicePolicyManagerHelper;
    private final WorkAccountApiHelper workAccountApiHelper;

    WorkAccountAuthenticatorEnabler(Context context, ComponentName admin,
            DevicePolicyManagerHelper devicePolicyManagerHelper,
            WorkAccountApiHelper workAccountApiHelper) {
        this.context = context;
        this.admin = admin;
        this.devicePolicyManagerHelper = devicePolicyManagerHelper;
        this.workAccountApiHelper = workAccountApiHelper;
    }

    WorkingEnvironmentCallback.Error enableWorkAuthenticator() {
        // Only logs; the restriction and enable steps below still run.
        if (isWorkAccountAuthenticatorEnabled()) {
            Log.i("dpcsupport", "Work account authenticator is already enabled.");
        }

        if (devicePolicyManagerHelper.isDeviceOrProfileOwner()) {
            // Also enable the work account admin through the GMS app restrictions.
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
            Bundle restrictions = devicePolicyManager.getApplicationRestrictions(
                    admin,
                    "com.google.android.gms");
            // Copies the existing restrictions so other keys set for GMS are kept, and only this
            // key is added or overwritten.
            Bundle newRestrictions = new Bundle(restrictions);
            newRestrictions.putBoolean("enableWorkAccountAdmin", true);
            devicePolicyManager.setApplicationRestrictions(
                    admin,
                    "com.google.android.gms",
                    newRestrictions);
        }

        Log.i("dpcsupport", "Enabling work authenticator.");
        workAccountApiHelper.enableWorkAuthenticator();

        Log.i("dpcsupport", "Ensuring work authenticator is enabled.");
        // uptimeMillis does not advance in deep sleep, so the four minutes count only time the
        // device is awake.
        long timeout = SystemClock.uptimeMillis() + ENABLE_WORK_AUTHENTICATOR_TIMEOUT_MS;
        while (SystemClock.uptimeMillis() < timeout) {
            if (isWorkAccountAuthenticatorEnabled()) {
                Log.i("dpcsupport", "Work authenticator enabled.");
                // A null result means no error.
                return null;
            }

            SystemClock.sleep(ENABLE_WORK_AUTHENTICATOR_WAIT_INTERVAL_MS);
        }

        return WorkingEnvironmentCallback.Error.ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT;
    }

    /**
     * True when any registered authenticator has the work account type.
     */
    boolean isWorkAccountAuthenticatorEnabled() {
        AuthenticatorDescription[] authenticatorDescriptions = AccountManager
                .get(context)
                .getAuthenticatorTypes();
        boolean isAuthenticatorEnabled = false;
        for (AuthenticatorDescription type : authenticatorDescriptions) {
            if ("com.google.work".equals(type.type)) {
                isAuthenticatorEnabled = true;
                break;
            }
        }
        return isAuthenticatorEnabled;
    }
}
