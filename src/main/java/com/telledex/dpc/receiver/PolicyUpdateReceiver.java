/*
 * Logs the results that the platform reports for device policies, through two PolicyUpdateReceiver
 * callbacks. Both call the superclass first. Both treat any result code other than policy set or
 * policy cleared as a failure. For a failure they build an error line from the code, the policy
 * identifier, and any package, permission or account-type extras found in the bundle.
 * onPolicyChanged also logs an info line for every change, whether it failed or not.
 */
package com.telledex.dpc.receiver;

import android.app.admin.PolicyUpdateResult;
import android.app.admin.TargetUser;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import org.tinylog.Logger;

public class PolicyUpdateReceiver extends android.app.admin.PolicyUpdateReceiver
{
    /**
     * Called when another application changes a policy that affects this admin.
     */
    @Override
    public void onPolicyChanged(@NonNull Context  context, @NonNull
            String policyIdentifier, @NonNull Bundle policyBundle, @NonNull
            TargetUser targetUser, @NonNull PolicyUpdateResult policyUpdateResult)
    {
        super.onPolicyChanged(context, policyIdentifier, policyBundle, targetUser, policyUpdateResult);

        if (policyUpdateResult.getResultCode() != PolicyUpdateResult.RESULT_POLICY_SET &&
                policyUpdateResult.getResultCode() != PolicyUpdateResult.RESULT_POLICY_CLEARED) {
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append(String.format("Failure with policyUpdateResult: %s by policyIdentifier: %s",
                    policyUpdateResult.getResultCode(), policyIdentifier));

            // Each extra is appended only when the bundle holds it. A failure for a package policy
            // reads "... EXTRA_PACKAGE_NAME: <pkg>".
            if (policyBundle.getString("android.app.admin.extra.PACKAGE_NAME") != null) {
                errorMessage.append(String.format(" EXTRA_PACKAGE_NAME: %s",
                        policyBundle.getString("android.app.admin.extra.PACKAGE_NAME")));
            }

            if (policyBundle.getString("android.app.admin.extra.PERMISSION_NAME") != null) {
                errorMessage.append(String.format(" EXTRA_PERMISSION_NAME: %s",
                        policyBundle.getString("android.app.admin.extra.PERMISSION_NAME")));
            }

            if (policyBundle.getString("android.app.admin.extra.ACCOUNT_TYPE") != null) {
                errorMessage.append(String.format(" EXTRA_ACCOUNT_TYPE: %s",
                        policyBundle.getString("android.app.admin.extra.ACCOUNT_TYPE")));
            }

            Logger.error(errorMessage);
        }

        // Logged on every call, after the error line when there is one.
        Logger.info(String.format("Policy: %s has been changed by another application with policyUpdateResult: %s ",
                policyIdentifier, policyUpdateResult.getResultCode()));
    }

    /**
     * Reports the outcome of this app's own attempt to set a policy. A successful set or clear
     * logs nothing.
     */
    @Override
    public void onPolicySetResult(@NonNull Context  context, @NonNull
            String policyIdentifier, @NonNull Bundle policyBundle, @NonNull
            TargetUser targetUser, @NonNull PolicyUpdateResult policyUpdateResult) {
        super.onPolicySetResult(context, policyIdentifier, policyBundle, targetUser, policyUpdateResult);

        if (policyUpdateResult.getResultCode() != PolicyUpdateResult.RESULT_POLICY_SET && policyUpdateResult.getResultCode() != PolicyUpdateResult.RESULT_POLICY_CLEARED) {
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append(String.format("Failure with policyUpdateResultCode: %s by policyIdentifier: %s",
                    policyUpdateResult.getResultCode(), policyIdentifier));

            if (policyBundle.getString("android.app.admin.extra.PACKAGE_NAME") != null) {
                errorMessage.append(String.format(" EXTRA_PACKAGE_NAME: %s",
                        policyBundle.getString("android.app.admin.extra.PACKAGE_NAME")));
            }

            if (policyBundle.getString("android.app.admin.extra.PERMISSION_NAME") != null) {
                errorMessage.append(String.format(" EXTRA_PERMISSION_NAME: %s",
                        policyBundle.getString("android.app.admin.extra.PERMISSION_NAME")));
            }

            if (policyBundle.getString("android.app.admin.extra.ACCOUNT_TYPE") != null) {
                errorMessage.append(String.format(" EXTRA_ACCOUNT_TYPE: %s",
                        policyBundle.getString("android.app.admin.extra.ACCOUNT_TYPE")));
            }

            Logger.error(errorMessage);
        }
    }
}
