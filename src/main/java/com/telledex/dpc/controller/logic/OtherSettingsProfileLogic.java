/*
 * Applies, reads back and resets a server-supplied group of Android Enterprise settings: the
 * runtime permission policy, the job polling interval, test options and an optional managed Google
 * Play account renewal. setSpecificAndroidEnterpriseSettings writes the policy and preferences,
 * reschedules GetJobWorker, and treats the renewal as a retry loop that keeps throwing until a
 * uniquely named one-time work finishes without error output. getSpecificAndroidEnterpriseSettings
 * reports the current permission policy into a map supplied by the caller.
 * resetSpecificAndroidEnterpriseSettings restores defaults and cancels renewal work. Every
 * permission policy change goes through one helper that reapplies saved permissions only when the
 * policy actually changes.
 */
package com.telledex.dpc.controller.logic;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.ApOpsUtil;
import com.telledex.dpc.common.IPreferencesUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.common.SettingsConstants;
import com.telledex.dpc.common.SharedPrefKeys;
import com.telledex.dpc.common.Strings;
import com.telledex.dpc.common.TestOptionsUtil;
import com.telledex.dpc.main.TelledexDPCApplication;
import com.telledex.dpc.rest.DataTransferObjects.AndroidEnterpriseOtherSettingsSpecificConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.Enums.PermissionPolicy;
import com.telledex.dpc.workers.GetJobWorker;
import com.telledex.dpc.workers.RenewManagedGooglePlayUserAccountWorker;
import com.telledex.dpc.wrapper.WorkManagerWrapper;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.tinylog.Logger;

public class OtherSettingsProfileLogic {

    private final Context context;
    private final ComponentName mAdminName;
    private final DevicePolicyManager mDPM;
    private final ProvisioningStateUtil mProvUtil; //NOSONAR
    private final IPreferencesUtil preferencesUtil;
    private final TestOptionsUtil testOptionsUtil;
    /**
     * This field has the same name as its type, and in expressions such as
     * ApOpsUtil.unregisterWatchForSpecialWifiControlPermission() Java resolves that name to this
     * field, not to the class.
     */
    private final ApOpsUtil ApOpsUtil;

    public OtherSettingsProfileLogic(Context context) {
        this.context = context;
        preferencesUtil = new PreferencesUtil(context);
        mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAdminName = DeviceAdminReceiver.getComponentName(context);
        testOptionsUtil = new TestOptionsUtil(context);
        ApOpsUtil = new ApOpsUtil(context);
        mProvUtil = new ProvisioningStateUtil(context);
    }


    /**
     * @param admin the admin component whose permission policy is set
     * @param newPolicy the new policy of type: {@link DevicePolicyManager#PERMISSION_POLICY_PROMPT},
     *                  {@link DevicePolicyManager#PERMISSION_POLICY_AUTO_GRANT},
     *                  {@link DevicePolicyManager#PERMISSION_POLICY_AUTO_DENY}
     */
    private void setPermissionPolicy(ComponentName admin, int newPolicy) {
        // Reads the current policy first and writes only on a change, so applying the same policy
        // again does not run reapplySavedPermissions.
        final int currentPolicy = mDPM.getPermissionPolicy(admin);

        if (currentPolicy != newPolicy) {
            mDPM.setPermissionPolicy(admin, newPolicy);
            new AppPermissionsLogic(context).reapplySavedPermissions();
        }
    }

    /**
     * This function stops all other settings related background tasks to prevent them from keeping
     * the worker state in limbo
     */

    private void stopOtherSettingsRelatedWorkers() {
        // Cancels only when WorkManagerWrapper reports WorkManager as initialized. Cancelling by
        // tag reaches every renewal request whatever its unique-name prefix, because each request
        // is built with this tag.
        WorkManagerWrapper workManagerWrapper = new WorkManagerWrapper(context);
        if (workManagerWrapper.isInitialized()) {
            WorkManager.getInstance(context)
                    .cancelAllWorkByTag("RenewManagedGooglePlayUserAccount");
        }
    }

    /**
     * Puts the numeric value of the matching PermissionPolicy enum under the PermissionPolicy key.
     * A system value outside the three known constants leaves the map untouched and only logs an
     * error.
     */
    public void getSpecificAndroidEnterpriseSettings(HashMap<String, String> otherSettingsParamAsName) {
        PermissionPolicy permissionPolicy = null;

        int permissionPolicyOutput = mDPM.getPermissionPolicy(mAdminName);

        switch (permissionPolicyOutput) {
            case DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT:
                permissionPolicy = PermissionPolicy.grant;
                break;
            case DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY:
                permissionPolicy = PermissionPolicy.deny;
                break;
            case DevicePolicyManager.PERMISSION_POLICY_PROMPT:
                permissionPolicy = PermissionPolicy.prompt;
                break;
        }

        if (permissionPolicy != null) {
            int value = permissionPolicy.getValue();
            otherSettingsParamAsName.put(
                    "PermissionPolicy",
                    String.valueOf(value));
        } else {
            Logger.error("Received unknown value for PermissionPolicy from system.");
        }
    }

    public void resetSpecificAndroidEnterpriseSettings() {
        // Reset permission policy to value = 0 ( DevicepolicyManager.PERMISSION_POLICY_PROMPT )
        setPermissionPolicy(mAdminName, DevicePolicyManager.PERMISSION_POLICY_PROMPT);
        Logger.info("Resetting permission policy to default value: 'prompt user'.");

        // Reset polling interval to default value
        preferencesUtil.saveInt("POLLING_INTERVAL", SettingsConstants.POLLING_INTERVAL_SECONDS_DEFAULT);
        // Reschedules GetJobWorker with the same default that was just stored, so the saved
        // interval and the running schedule agree.
        GetJobWorker.schedulePeriodic(context, SettingsConstants.POLLING_INTERVAL_SECONDS_DEFAULT);
        Logger.info("Resetting polling interval to default value: 3600 seconds.");

        // Reset test options (pulled from server on last report)
        preferencesUtil.removePreference("TEST_OPTIONS");
        Logger.info("Resetting active test options (from server).");

        // Revert new wifi handling if test option isn't set
        if (!testOptionsUtil.isTestOptionEnabled(TestOptionsUtil.TEST_OPTIONS.NEW_WIFI)) {
            // The watch is only unregistered when the context is the application object; any other
            // context skips this step even when the test option is off.
            if (context instanceof TelledexDPCApplication) {
                ApOpsUtil.unregisterWatchForSpecialWifiControlPermission();
            }
        }

        stopOtherSettingsRelatedWorkers();
        // Stores an empty string under the state key rather than removing it; the renewal path
        // removes the key before enqueuing.
        preferencesUtil.save("WORKER_STATE_MANAGED_ACCOUNT_FIX", "");
    }

    /**
     * Throws WorkerNotFinishedException while the renewal is pending or has just been enqueued,
     * and a plain Exception carrying the worker's output when the work finished with non-blank
     * output. Callers must call again with the same prefix to see the work progress.
     */
    public void setSpecificAndroidEnterpriseSettings(AndroidEnterpriseOtherSettingsSpecificConfiguration specificConfiguration, String newWorkNamePrefix) throws Exception {
        Logger.info("Applying specific android enterprise settings.");

        if (specificConfiguration.permissionPolicy != null) {
            // Starts at prompt, and only deny and grant change it, so any other enum constant is
            // also applied as prompt.
            int value = DevicePolicyManager.PERMISSION_POLICY_PROMPT;
            switch (specificConfiguration.permissionPolicy) {
                case deny:
                    value = DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY;
                    break;
                case grant:
                    value = DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT;
                    break;
            }
            Logger.debug("Setting permission policy with enum value: " + specificConfiguration.permissionPolicy.toString() + " Integer: " + value);
            setPermissionPolicy(mAdminName, value);
        }

        // Zero leaves the stored interval and schedule unchanged. Values below 900 seconds are
        // raised to 900 (for example 300 becomes 900), and the DTO field itself is overwritten.
        if (specificConfiguration.pollingInterval != 0) {
            if (specificConfiguration.pollingInterval < 15 * 60) {
                Logger.warn("Setting polling interval to 15 minutes (" + 15 * 60 + " seconds), as a smaller value is not supported.");
                specificConfiguration.pollingInterval = 15 * 60;
            }
            preferencesUtil.saveInt("POLLING_INTERVAL", specificConfiguration.pollingInterval);
            Logger.debug("Setting polling interval to: " + specificConfiguration.pollingInterval);
            GetJobWorker.schedulePeriodic(context, specificConfiguration.pollingInterval);
        }

        // the server's test options, read by TestOptionsUtil
        preferencesUtil.saveStringSet(SharedPrefKeys.TEST_OPTIONS, new HashSet<>(specificConfiguration.testOptions));

        if (specificConfiguration.renewManagedGooglePlayAccount) {
            OneTimeWorkRequest.Builder workBuilder = new OneTimeWorkRequest.Builder(RenewManagedGooglePlayUserAccountWorker.class)
                    .addTag("RenewManagedGooglePlayUserAccount");
            OneTimeWorkRequest mWorker = workBuilder.build();

            WorkManager workerRunner = WorkManager.getInstance(context);

            // The caller's prefix gives each renewal request its own unique-work name and its own
            // stored result.
            String uniqueWorkName = newWorkNamePrefix + "RenewManagedGooglePlayUserAccount";
            ListenableFuture<List<WorkInfo>> workInfosAfterRun = workerRunner.getWorkInfosForUniqueWork(uniqueWorkName);
            // Blocks the calling thread until WorkManager answers; exceptions from get propagate
            // out of this method.
            List<WorkInfo> workInfos = workInfosAfterRun.get();

            if(workInfos.size() >=1){
                // Only the last entry in the list decides the outcome.
                WorkInfo workInfo = workInfos.get(workInfos.size()-1);

                // isFinished is true for SUCCEEDED, FAILED and CANCELLED, so each of these states
                // continues to the output check.
                if (workInfo.getState().isFinished()) {
                    String workerOutput = RenewManagedGooglePlayUserAccountWorker.getResult(context, uniqueWorkName);
                    // Null, empty or whitespace-only output counts as success, and the method then
                    // returns normally.
                    if (workerOutput != null && !Strings.isEmptyOrWhitespace(workerOutput)) {
                        throw new Exception(workerOutput);
                    }
                } else {
                    throw new RenewManagedGooglePlayUserAccountWorker.WorkerNotFinishedException();
                }
            }

            // Reached with an empty list only on the first call for this name: the state key is
            // cleared, the work is enqueued, and the exception tells the caller to retry later.
            if(workInfos.size() == 0) {
                preferencesUtil.removePreference("WORKER_STATE_MANAGED_ACCOUNT_FIX");

                // KEEP leaves any existing unfinished work under this name in place instead of
                // replacing it.
                workerRunner.enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.KEEP, mWorker);

                throw new RenewManagedGooglePlayUserAccountWorker.WorkerNotFinishedException();
            }
        }
    }
}
