package com.telledex.dpc.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.UserHandle;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.DeviceHost;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.controller.constants.NotificationEnum;
import com.telledex.dpc.services.DeviceOwnerService;
import com.telledex.dpc.workers.RemoveRequestedPermissionsWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * ACTION_BOOT_COMPLETED as received by an enrolled device owner and by a work profile.
 */
@RunWith(RobolectricTestRunner.class)
public class BootBroadcastReceiverTest {

    @Test
    public void bootOfAnEnrolledDeviceSchedulesPollingAndGrantsThePermissionsThenRemovesThoseNoLongerNeeded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceHost.setUp();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        PreferencesUtil prefs = new PreferencesUtil(context);
        // This flag alone makes boot treat the device as enrolled.
        prefs.saveBoolean("enrollment_successful", true);
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        ComponentName admin = DeviceAdminReceiver.getComponentName(context);
        // CAMERA is granted beforehand so that its later return to the user can be seen.
        dpm.setPermissionGrantState(admin, context.getPackageName(), Manifest.permission.CAMERA, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // This delivers the broadcast to the receiver declared in the manifest.
        shadowOf(Looper.getMainLooper()).idle();

        WorkManager workManager = WorkManager.getInstance(context);
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork("POLLING_WORK_UNIQUE").get().get(0).getState());
        // Boot grants READ_PHONE_STATE to the app itself.
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                dpm.getPermissionGrantState(admin, context.getPackageName(), Manifest.permission.READ_PHONE_STATE));

        // the removal, after its delay, hands the permissions no longer needed back to the user
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(
                workManager.getWorkInfosByTag(RemoveRequestedPermissionsWorker.class.getName()).get().get(0).getId());
        // DEFAULT means the app no longer forces the grant and the user decides again.
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT,
                dpm.getPermissionGrantState(admin, context.getPackageName(), Manifest.permission.CAMERA));
        // A permission still needed stays granted after the removal.
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                dpm.getPermissionGrantState(admin, context.getPackageName(), Manifest.permission.READ_PHONE_STATE));
    }

    @Test
    public void bootOfAWorkProfileTellsTheDeviceOwnerInstanceThatItsUserIsUnlocked() {
        Application context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        // Here the app is profile owner, not device owner.
        shadowOf(dpm).setProfileOwner(DeviceAdminReceiver.getComponentName(context));
        // User 0 is the target of the bind, and the bind is answered by this process's
        // DeviceOwnerService.
        shadowOf(dpm).setBindDeviceAdminTargetUsers(Collections.singletonList(UserHandle.of(0)));
        IBinder deviceOwnerService = Robolectric.setupService(DeviceOwnerService.class).onBind(null);
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, DeviceOwnerService.class), deviceOwnerService);

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(NotificationEnum.USER_IS_UNLOCKED.getId()));
    }
}
