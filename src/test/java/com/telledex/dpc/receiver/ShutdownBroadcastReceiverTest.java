package com.telledex.dpc.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.DeviceAdminService;
import com.telledex.dpc.common.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShutdownBroadcastReceiverTest {

    @Test
    public void shutdownOfAKioskClearsTheLockTaskAppsAndMarksACleanStart() {
        Context context = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        ComponentName admin = DeviceAdminReceiver.getComponentName(context);
        // Only a device owner can set lock task packages, so this has to come first.
        shadowOf(dpm).setDeviceOwner(admin);
        dpm.setLockTaskPackages(admin, new String[]{"com.example.kiosk"});
        PreferencesUtil prefs = new PreferencesUtil(context);
        // This marks the enrollment as a dedicated device, the kiosk case the shutdown handling is
        // meant for.
        prefs.save("enrollment_mode", "DedicatedDevice");
        // The service is created before the broadcast is sent, so whatever it sets up on creation
        // is in place.
        Robolectric.buildService(DeviceAdminService.class).create();

        context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();

        // An empty array, not null, is expected once the list has been cleared.
        assertEquals(0, dpm.getLockTaskPackages(admin).length);
        assertTrue(prefs.getBoolean("DEDICATED_DEVICE_MODE_CLEAN_START_BOOLEAN"));
    }
}
