package com.telledex.dpc.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.DeviceAdminService;
import com.telledex.dpc.common.AppsUtil;
import com.telledex.dpc.common.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** On Android O and later the package broadcasts reach the receiver that DeviceAdminService registers. */
@RunWith(RobolectricTestRunner.class)
public class PackageMonitorReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
    private final ComponentName admin = DeviceAdminReceiver.getComponentName(context);

    @Before
    public void deviceOwnerWithRunningAdminService() {
        shadowOf(dpm).setDeviceOwner(admin);
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.mail";
        // The broadcasts below refer to a package that is actually installed.
        shadowOf(context.getPackageManager()).installPackage(app);
        // Creating the service registers the receiver these tests reach; without it the broadcasts
        // go unhandled.
        Robolectric.buildService(DeviceAdminService.class).create();
    }

    private void send(String action) {
        // The package name travels in the intent's package: URI.
        context.sendBroadcast(new Intent(action, Uri.parse("package:com.example.mail")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newAppIsSuspendedWhileThePasswordIsNotSufficient() throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SECURE_LOCK_SCREEN, true);
        // A secure lock screen combined with an insufficient password is the state in which new
        // apps are suspended.
        shadowOf(dpm).setActivePasswordSufficient(false);
        AppsUtil.updateInstalledAppsFile(context, new HashSet<>(Collections.singleton("com.example.mail")));

        send(Intent.ACTION_PACKAGE_ADDED);

        assertTrue(dpm.isPackageSuspended(admin, "com.example.mail"));
    }

    @Test
    public void removedAppOfTheKioskRefreshesTheKioskScreen() {
        PreferencesUtil prefs = new PreferencesUtil(context);
        // Kiosk mode is active and includes the removed app.
        prefs.saveBoolean("DEDICATED_DEVICE_MODE_ACTIVE", true);
        prefs.saveStringSet("DEDICATED_DEVICE_MODE_APPS", Collections.singleton("com.example.mail"));
        List<Intent> refreshes = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                refreshes.add(intent);
            }
        }, new IntentFilter("com.telledex.dpc.ui.activities.INTENT_ACTION_RECEIVE_PACKAGE_CHANGES"));

        send(Intent.ACTION_PACKAGE_REMOVED);

        assertEquals(1, refreshes.size());
        // The default is true, so a false result shows the extra was sent as false for a removal.
        assertFalse(refreshes.get(0).getBooleanExtra("com.telledex.dpc.ui.activities.INTENT_EXTRA_APP_INSTALLED_OR_UPDATED", true));
    }
}
