package com.telledex.dpc.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.DeviceAdminService;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.controller.constants.NotificationEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserPresentBroadcastReceiverTest {

    @Test
    public void passwordRequirementsChangedWhileLockedAreCheckedWhenTheUserIsPresent() {
        Context context = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setDeviceOwner(DeviceAdminReceiver.getComponentName(context));
        // A secure lock screen is declared and the active password is reported insufficient, so
        // the check has a non-compliant result to record.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SECURE_LOCK_SCREEN, true);
        shadowOf(dpm).setActivePasswordSufficient(false);
        PreferencesUtil prefs = new PreferencesUtil(context);
        // The pending flag stands for a requirement change left unchecked while locked. Handling
        // it must clear the flag.
        prefs.saveBoolean("UPDATE_PASSWORD_SUFFICIENCY_NOTIFICATION", true);
        // The service is created before the broadcast is sent, so anything it registers on
        // creation is in place.
        Robolectric.buildService(DeviceAdminService.class).create();

        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.getBoolean("UPDATE_PASSWORD_SUFFICIENCY_NOTIFICATION"));
        assertTrue(prefs.getBoolean("PW_NOT_COMPLIANT"));
        // Besides the stored flag, the user gets the change-password notification.
        assertNotNull(shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(NotificationEnum.CHANGE_DEVICE_PASSWORD.getId()));
    }
}
