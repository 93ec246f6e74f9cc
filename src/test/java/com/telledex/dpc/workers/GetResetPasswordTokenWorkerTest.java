package com.telledex.dpc.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.sun.net.httpserver.HttpsServer;
import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.EnrolledDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Base64;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class GetResetPasswordTokenWorkerTest {

    @Test
    public void tokenFetchedFromTheServerIsSetAsResetPasswordToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        ComponentName admin = DeviceAdminReceiver.getComponentName(context);
        shadowOf(dpm).setDeviceOwner(admin);
        HttpsServer server = EnrolledDevice.serve("/android-mdm/getResetPasswordToken",
                Base64.getEncoder().encodeToString(new byte[32]));
        try {
            EnrolledDevice.enroll(context, "localhost:" + server.getAddress().getPort());

            ListenableWorker.Result result = TestWorkerBuilder.from(context, GetResetPasswordTokenWorker.class,
                    Executors.newSingleThreadExecutor()).build().doWork();

            assertEquals(ListenableWorker.Result.success(), result);
            assertTrue(dpm.isResetPasswordTokenActive(admin));
        } finally {
            server.stop(0);
        }
    }
}
