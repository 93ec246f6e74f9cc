package com.telledex.dpc.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.StubServerEnrollment;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class GetResetPasswordTokenWorkerTest {

    @Test
    public void tokenFetchedFromTheServerIsSetAsResetPasswordToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        ComponentName admin = DeviceAdminReceiver.getComponentName(context);
        // enrolled before the app is device owner, so the package's token is not set and the worker fetches it
        StubServer server = StubServerEnrollment.enroll(context);
        shadowOf(dpm).setDeviceOwner(admin);
        // The server is stopped even when an assertion fails.
        try {
            // This proves the token is inactive before the worker runs, so the final assertion
            // shows the worker itself set it.
            assertFalse(dpm.isResetPasswordTokenActive(admin));
            PreferencesUtil prefs = new PreferencesUtil(context);
            // Marks the device as enrolled against a "24R2" server before the worker runs.
            prefs.saveBoolean("enrollment_successful", true);
            prefs.save("server_version", "24R2");

            // doWork is called directly and runs on the test thread. The executor only fills the
            // builder.
            ListenableWorker.Result result = TestWorkerBuilder.from(context, GetResetPasswordTokenWorker.class,
                    Executors.newSingleThreadExecutor()).build().doWork();

            // Result.success() compares equal only with empty output data.
            assertEquals(ListenableWorker.Result.success(), result);
            assertTrue(dpm.isResetPasswordTokenActive(admin));
        } finally {
            server.stop();
        }
    }
}
