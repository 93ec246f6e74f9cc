package com.telledex.dpc.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.UserHandle;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.controller.constants.NotificationEnum;
import com.telledex.dpc.services.DeviceOwnerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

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

    @Test
    public void bootOfAWorkProfileTellsTheDeviceOwnerInstanceThatItsUserIsUnlocked() {
        Application context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setProfileOwner(DeviceAdminReceiver.getComponentName(context));
        shadowOf(dpm).setBindDeviceAdminTargetUsers(Collections.singletonList(UserHandle.of(0)));
        IBinder deviceOwnerService = Robolectric.setupService(DeviceOwnerService.class).onBind(null);
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, DeviceOwnerService.class), deviceOwnerService);

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(NotificationEnum.USER_IS_UNLOCKED.getId()));
    }
}
