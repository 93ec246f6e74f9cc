package com.telledex.dpc.provision;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.widget.Toast;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.R;
import com.telledex.dpc.common.BuildVersionUtil;
import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.IPreferencesUtil;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.common.Util;
import com.telledex.dpc.tinylog.LogWrapper;
import com.telledex.dpc.ui.activities.EnrollmentActivity;
import com.telledex.dpc.ui.activities.EnrollmentActivityAsLauncher;

import java.util.Collections;

import org.tinylog.Level;
import org.tinylog.Logger;

/**
 * Contains all tasks that need to be executed after provisioning is completed.
 */
public class PostProvisioningTask {

    /**
     * A key in the admin extras bundle holding a persistent device owner state.
     */
    private static final String KEY_DEVICE_OWNER_STATE =
            "android.app.extra.PERSISTENT_DEVICE_OWNER_STATE";

    private static final String KEY_POST_PROV_DONE =
            "key_post_prov_done";

    private static final String POST_PROV_PREFS = "post_prov_prefs";

    private final Context mContext;
    private final Factory mFactory;
    private final DevicePolicyManager mDevicePolicyManager;
    private final IPreferencesUtil mPrefsUtil;

    public PostProvisioningTask(Context context) {
        this.mContext = context;
        this.mFactory = new Factory(context);
        this.mDevicePolicyManager = mFactory.getDevicePolicyManager();
        this.mPrefsUtil = mFactory.getPreferencesUtil();
    }

    /**
     * Side effect: EnrollmentActivity is enabled even when null is returned because this app holds
     * neither profile nor device ownership.
     */
    private Intent getPostProvisioningLaunchIntent(Intent startIntent) {
        // Re-enable our EnrollmentActivity
        ComponentName enrollmentActivity =
                new ComponentName(mContext.getPackageName(), EnrollmentActivity.class.getName());
        mContext.getPackageManager().setComponentEnabledSetting(enrollmentActivity,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        PersistableBundle extras;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            extras = startIntent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, PersistableBundle.class);
        } else {
            extras = startIntent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        }

        String packageName = mContext.getPackageName();
        boolean isProfileOwner = mDevicePolicyManager.isProfileOwnerApp(packageName);
        boolean isDeviceOwner = mDevicePolicyManager.isDeviceOwnerApp(packageName);

        if (isProfileOwner || isDeviceOwner) {
            Intent launchIntent = new Intent(mContext, EnrollmentActivity.class);
            // The admin extras are passed on unchanged and may be null when the start intent had
            // none.
            launchIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return launchIntent;
        }
        return null;
    }

    /**
     * Marks post provisioning as done, so the post provisioning tasks are only run once.
     */
    @SuppressLint("ApplySharedPref")
    private void markPostProvisioningDone() {
        this.mPrefsUtil.saveBoolean(KEY_POST_PROV_DONE, true);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void maybeSetAffiliationIds(PersistableBundle extras) {
        if (extras == null) return;

        // Set affiliation IDs.
        String affiliationId =
                extras.getString("affiliation_id");
        // Only one affiliation ID is taken from the extras; a missing key leaves the existing
        // affiliation untouched.
        if (affiliationId != null) {
            mDevicePolicyManager.setAffiliationIds(
                    DeviceAdminReceiver.getComponentName(mContext), Collections.singleton(affiliationId));
            LogWrapper.log(Level.DEBUG, LogWrapper.TOPIC.DEBUG_APK, "setAffiliationIds: " + affiliationId);
        }
    }

    /**
     * Runs the post provisioning tasks once and marks them as done with
     * {@link #markPostProvisioningDone()}
     *
     * @param startIntent the intent that started the provisioning, which should contain the extra
     *                    {@link DevicePolicyManager#EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE}
     * @return true if tasks were run; false if the tasks were already run and this call had no
     * effect
     */
    public boolean performPostProvisioningOperations(Intent startIntent) {
        Logger.debug("performPostProvisioningOperations()");
        if (isPostProvisioningDone()) {
            return false;
        }
        // The flag is written before the tasks run, so a crash partway through is not retried on
        // the next call.
        markPostProvisioningDone();

        // Auto grant requested permissions to this app
        mFactory.getPermissionUtil().autoGrantRequestedPermissionsToSelf();

        if (startIntent != null) {
            PersistableBundle extras;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                extras = startIntent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, PersistableBundle.class);
            } else {
                extras = startIntent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
            }

            // setAffiliationIds needs API 26, so the call is guarded here in addition to the
            // TargetApi annotation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                maybeSetAffiliationIds(extras);
            }

            // In Android 8.1 or later we support setting persistent state. If such state has been
            // sent with the intent, persist it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
                    && extras != null
                    && extras.containsKey(KEY_DEVICE_OWNER_STATE)) {
                Util.setPersistentDoStateWithApplicationRestriction(mContext, mDevicePolicyManager,
                        DeviceAdminReceiver.getComponentName(mContext), extras.getString(KEY_DEVICE_OWNER_STATE));
            }
        }
        return true;
    }

    public boolean isPostProvisioningDone() {
        return this.mPrefsUtil.getBoolean(KEY_POST_PROV_DONE);
    }

    /**
     * Prepare Activity for starting the EnrollmentActivity to avoid invalid UI state
     * <li> Set DPC as launcher
     * <li> Enable {@link EnrollmentActivityAsLauncher} for launcher
     * <li> Set LockTask packages of DPC (required for COSU Kiosk mode)
     */
    private void prepareStartOfEnrollmentActivity() {
        if (ProvisioningStateUtil.isDeviceOwnerTelledexDPC(mContext)) {
            // Lock task and launcher setup runs only for device owner on API 30 and below. Newer
            // versions skip both steps.
            if (BuildVersionUtil.DEVICE_SDK_INT <= Build.VERSION_CODES.R) {
                setLockTaskForDPC();
                setDPCasLauncher();
            }
        }
    }

    /**
     * Set this DPC as default launcher and enable the corresponding Wrapper Activity
     */
    private void setDPCasLauncher() {
        DeviceAdminReceiver.setOwnActivityAsLauncher(mContext, EnrollmentActivityAsLauncher.class, true);
        DeviceAdminReceiver.enableActivity(mContext, EnrollmentActivityAsLauncher.class, true);
    }

    /**
     * Make sure DPC is lock task package (package is configured to work in kiosk mode)
     */
    private void setLockTaskForDPC() {
        LogWrapper.log(Level.DEBUG, LogWrapper.TOPIC.ENROLLMENT, "setLockTaskForDPC()");

        ComponentName mAdminComponentName = DeviceAdminReceiver.getComponentName(mContext.getApplicationContext());
        String[] lockedPackagesDPC = {mContext.getApplicationContext().getPackageName()};
        // This replaces the whole lock task allowlist with just this package.
        mDevicePolicyManager.setLockTaskPackages(mAdminComponentName, lockedPackagesDPC);
    }

    /**
     * Starts {@link EnrollmentActivity}.
     * <p>
     * The admin extras bundle from {@param startIntent} will be passed on
     */
    public void startEnrollmentActivity(Intent startIntent) {
        Logger.debug("startEnrollmentActivity()");
        // Preparation runs on every call, even when the activity launch below is skipped as a
        // repeat.
        prepareStartOfEnrollmentActivity();

        // Prevent any double-executions
        if (!mPrefsUtil.getBoolean("ENROLLMENT_ACTIVITY_STARTED")) {
            mPrefsUtil.saveBoolean("ENROLLMENT_ACTIVITY_STARTED", true);
            Intent launchIntent = getPostProvisioningLaunchIntent(startIntent);
            if (launchIntent != null) {
                Logger.debug("startEnrollmentActivity: startActivity()");
                mContext.startActivity(launchIntent);
            } else {
                Logger.error("getPostProvisioningLaunchIntent() invoked, but ownership not assigned");
                Toast.makeText(mContext, R.string.device_admin_receiver_failure, Toast.LENGTH_LONG).show();
            }
        } else {
            Logger.debug("startEnrollmentActivity: startActivity() skipped since activity was already started");
        }
    }
}
