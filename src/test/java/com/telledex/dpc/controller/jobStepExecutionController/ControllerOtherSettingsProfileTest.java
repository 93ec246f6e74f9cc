package com.telledex.dpc.controller.jobStepExecutionController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.telledex.dpc.DeviceHost;
import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.StubServerEnrollment;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.TestOptionsUtil;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The other-settings profile step on a fully managed device, and its removal by a profile uninstall step. */
@RunWith(RobolectricTestRunner.class)
public class ControllerOtherSettingsProfileTest {
    /**
     * The %s slot takes each test's specific-configuration fields, and JobSteps.run turns the
     * single quotes into double quotes. JobStepId 'o1' is also the prefix of the renewal worker's
     * unique work name checked below.
     */
    private static final String STEP = "{'__type':'JobstepOtherSettingsConfiguration:#Telledex.Bms.Endpoints.Android','JobStepId':'o1',"
            + "'profileIdentifier':'other','profileEntryId':'1','GenericOtherConfig':{'__type':'GenericOtherSettingsConfiguration:#Telledex.Bms.Common.Profile',"
            + "'specificConfigurations':[{'__type':'AndroidEnterpriseOtherSettingsSpecificConfiguration:#Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions',%s}]}}";
    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferencesUtil prefs = new PreferencesUtil(context);

    @Before
    public void enrollFullyManaged() {
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(DeviceAdminReceiver.getComponentName(context));
        // The test WorkManager must exist before a step runs, because the step schedules the
        // polling work that polling() reads.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
    }

    /**
     * This is the work under the polling unique name. get(0) throws if the step scheduled none.
     */
    private WorkInfo polling() throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork("POLLING_WORK_UNIQUE").get().get(0);
    }

    @Test
    public void otherSettingsProfileSetsPermissionPolicyAndPollingIntervalAndTheUninstallResetsThem() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = DeviceAdminReceiver.getComponentName(context);

        assertTrue(JobSteps.run(context, String.format(STEP, "'permissionPolicy':'grant','pollingInterval':1800,'testOptions':['SHORTER_DELAYS']")).get(0).isSuccess());
        assertEquals(DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT, dpm.getPermissionPolicy(admin));
        // pollingInterval is kept in seconds.
        assertEquals(1800, prefs.getInt("POLLING_INTERVAL"));
        // The stored seconds become the repeat interval in milliseconds: 1800 × 1000 = 1,800,000.
        assertEquals(1_800_000L, polling().getPeriodicityInfo().getRepeatIntervalMillis());
        assertTrue(new TestOptionsUtil(context).isTestOptionEnabled(TestOptionsUtil.TEST_OPTIONS.SHORTER_DELAYS));

        assertTrue(JobSteps.run(context, JobSteps.profileUninstall("other")).get(0).isSuccess());
        assertEquals(DevicePolicyManager.PERMISSION_POLICY_PROMPT, dpm.getPermissionPolicy(admin));
        // After the uninstall the polling work repeats every 3,600,000 ms, one hour, instead of
        // the profile's 1800 seconds.
        assertEquals(3_600_000L, polling().getPeriodicityInfo().getRepeatIntervalMillis());
        assertFalse(new TestOptionsUtil(context).isTestOptionEnabled(TestOptionsUtil.TEST_OPTIONS.SHORTER_DELAYS));
    }

    @Test
    public void accountRenewalKeepsTheStepRetriedUntilItsWorkerHasEnded() throws Exception {
        DeviceHost.setUp();
        StubServer server = StubServerEnrollment.enroll(context);
        try {
            String step = String.format(STEP, "'renewManagedGooglePlayAccount':true");
            ControllerExecutionResult started = JobSteps.run(context, step).get(0);
            // The first run only starts the renewal worker. It answers with a retriable failure
            // that does not count against the error counter.
            assertTrue(!started.isSuccess() && started.isRetriable() && started.isIgnoreErrorCounterOnRetry());
            // The worker has already ended when the step returns, so a second run of the same step
            // can report success.
            assertEquals(WorkInfo.State.SUCCEEDED,
                    WorkManager.getInstance(context).getWorkInfosForUniqueWork("o1RenewManagedGooglePlayUserAccount").get().get(0).getState());

            assertTrue(JobSteps.run(context, step).get(0).isSuccess());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running into the
            // next test.
            server.stop();
        }
    }
}
