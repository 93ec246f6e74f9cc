package com.telledex.dpc.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.telledex.dpc.common.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootBroadcastReceiverTest {

    @Test
    public void bootOfAnEnrolledDeviceSchedulesPollingAndThePermissionCycle() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        PreferencesUtil prefs = new PreferencesUtil(context);
        prefs.saveBoolean("enrollment_successful", true);

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        WorkManager workManager = WorkManager.getInstance(context);
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork("POLLING_WORK_UNIQUE").get().get(0).getState());
        assertEquals(Build.VERSION.SDK_INT, prefs.getInt("ANDROID_VERSION"));
    }
}
