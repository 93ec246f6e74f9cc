package com.telledex.dpc.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.telledex.dpc.common.NotificationUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.controller.constants.NotificationEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationBroadcastReceiverTest {

    @Test
    public void tapOnBackToKioskNotificationStartsTheKioskWatchdog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The enrollment mode is set before the notification is shown.
        new PreferencesUtil(context).save("enrollment_mode", "DedicatedDevice");
        NotificationUtil.showDedicatedDeviceAdminModeNotification(context);

        // Sending the content intent acts as a tap on the notification.
        shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(NotificationEnum.START_DEDICATEDDEVICEMODE.getId()).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one work must exist under the watchdog's unique name.
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("TAG_DEDICATED_DEVICE_WORKER").get().size());
    }
}
