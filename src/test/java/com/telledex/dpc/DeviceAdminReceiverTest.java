package com.telledex.dpc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;

import com.telledex.dpc.common.AppsUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.controller.constants.NotificationEnum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
    private final ComponentName admin = DeviceAdminReceiver.getComponentName(context);
    private final PreferencesUtil prefs = new PreferencesUtil(context);

    @Before
    public void deviceOwnerWithAnApp() {
        shadowOf(dpm).setDeviceOwner(admin);
        // The device has a secure lock screen, so password policies apply.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SECURE_LOCK_SCREEN, true);
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.mail";
        shadowOf(context.getPackageManager()).installPackage(app);
        // The app is both installed and listed in the installed-apps file, so it is among the apps
        // suspended for a noncompliant password.
        AppsUtil.updateInstalledAppsFile(context, new HashSet<>(Collections.singleton("com.example.mail")));
    }

    /** The system tells the admin of a password change. */
    private void passwordChanged() {
        // The broadcast is addressed to the admin component with the user extra, as the platform
        // sends it. Idling delivers it to the receiver.
        context.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED)
                .setComponent(admin).putExtra(Intent.EXTRA_USER, Process.myUserHandle()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean changePasswordNotificationShown() {
        return shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(NotificationEnum.CHANGE_DEVICE_PASSWORD.getId()) != null;
    }

    @Test
    public void insufficientPasswordIsNotifiedAndBlocksTheAppsUntilItIsSufficient() throws Exception {
        // Sufficiency comes only from the shadow, not from any real password.
        shadowOf(dpm).setActivePasswordSufficient(false);
        passwordChanged();
        assertTrue(changePasswordNotificationShown());
        assertTrue(prefs.getBoolean("PW_NOT_COMPLIANT"));
        assertTrue(dpm.isPackageSuspended(admin, "com.example.mail"));

        // One more change with a sufficient password must undo all three effects: notification,
        // flag and suspension.
        shadowOf(dpm).setActivePasswordSufficient(true);
        passwordChanged();
        assertFalse(changePasswordNotificationShown());
        assertFalse(prefs.getBoolean("PW_NOT_COMPLIANT"));
        assertFalse(dpm.isPackageSuspended(admin, "com.example.mail"));
    }

    @Test
    public void passwordResetByTheAdminStaysToBeChangedUntilTheUserChangesIt() {
        shadowOf(dpm).setActivePasswordSufficient(true);
        // Both flags are set as after an admin reset. The first change event is taken as that
        // reset, so only the second one clears the need.
        prefs.saveBoolean("PASSWORD_WAS_RESET_BY_ADMIN", true);
        prefs.saveBoolean("PASSWORD_NEEDS_TO_BE_CHANGED_BY_USER", true);

        passwordChanged(); // the admin's reset
        assertTrue(prefs.getBoolean("PASSWORD_NEEDS_TO_BE_CHANGED_BY_USER"));
        assertTrue(changePasswordNotificationShown());

        passwordChanged(); // the user's own password
        assertFalse(prefs.getBoolean("PASSWORD_NEEDS_TO_BE_CHANGED_BY_USER"));
        assertFalse(changePasswordNotificationShown());
    }
}
