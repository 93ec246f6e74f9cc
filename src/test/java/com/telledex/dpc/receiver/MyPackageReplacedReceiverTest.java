package com.telledex.dpc.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.UserManager;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.DeviceAdminService;
import com.telledex.dpc.common.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyPackageReplacedReceiverTest {

    @Test
    public void updateFrom21R2KeepsTheDefaultRestrictionsAndEnablesTheAdminService() {
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        ComponentName admin = DeviceAdminReceiver.getComponentName(context);
        shadowOf(dpm).setDeviceOwner(admin);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "24.2.0";
        PreferencesUtil prefs = new PreferencesUtil(context);
        // The stored enrollment version is older than the installed version name, and this pair
        // leads to the update steps checked below.
        prefs.save("ENROLLMENT_APP_VERSION", "21.2.0");

        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();

        // Both the flag and the restriction it stands for must be in place after the update.
        assertTrue(prefs.getBoolean("android enterprise default restriction set"));
        assertTrue(context.getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS));
        // The admin service ends up enabled after the update.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, DeviceAdminService.class)));
        assertTrue(prefs.getBoolean("DO_ONCE_ENABLE_SETTINGS_APP"));
    }
}
