package com.telledex.dpc.controller.jobStepExecutionController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.StubServerEnrollment;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.persistence.wrapper.ExecutionResultDB;
import com.telledex.dpc.rest.DataTransferObjects.AndroidHardwareInventory;
import com.telledex.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hardware inventory step on a device enrolled with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HardwareInventoryJobTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void enroll() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Device owner is set before enrolling.
        shadowOf(dpm).setDeviceOwner(DeviceAdminReceiver.getComponentName(context));
        server = StubServerEnrollment.enroll(context);
    }

    @After
    public void stopServer() {
        // Stopped after each test so every test gets its own server.
        server.stop();
    }

    @Test
    public void rootCheckTokenReachesTheServerAndTheInventoryIsTheResult() throws Exception {
        // The inventory step takes no configuration beyond type and id.
        ControllerExecutionResult result = JobSteps.run(context, "{'__type':'JobstepHardwareInventory:#Telledex.Bms.Endpoints.Android','JobStepId':'s1'}").get(0);

        // On failure the step's error message is shown.
        assertTrue(result.getErrorMessage(), result.isSuccess());
        String report = server.received("ReportState");
        // The report must name Play Integrity as the root detection variant and carry a verdict.
        // The verdict is checked only by its first characters.
        assertTrue(report, report.contains("\"RootDetectionVariant\":\"PlayIntegrity\"") && report.contains("\"PlayIntegrityVerdict\":\"ey"));
        // The inventory is read back as the last stored execution result. The Room query must run
        // off the main thread.
        AndroidHardwareInventory inventory = (AndroidHardwareInventory) JobSteps.offMainThread(() -> new ExecutionResultDB(context).getLast());
        assertEquals(Build.VERSION.SDK_INT, inventory.AndroidApiLevel);
        assertEquals(Build.MODEL, inventory.DeviceModel);
    }
}
