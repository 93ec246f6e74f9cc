package com.telledex.dpc;

import static android.Manifest.permission.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.lifecycle.ViewModelProvider;

import com.telledex.stub.device.AndroidKeyStoreProvider;
import com.telledex.stub.device.GservicesProvider;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** The device the app runs on under Robolectric: what Android and Google's apps provide there. */
public class DeviceHost {
    /**
     * Key store and Google Services Framework, the Play Store and Google Play services; this app is device owner.
     * As on a device in use: set up, partial wake locks supported, and the permissions the app and dpcsupport
     * look up defined with the platform's protection levels (Robolectric defines only a few).
     */
    public static void setUp() throws ReflectiveOperationException {
        Context context = RuntimeEnvironment.getApplication();
        // A device has one Application per process; Robolectric makes one per test, and lifecycle
        // keeps the first one in a static for every later AndroidViewModel.
        Field viewModelFactory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        viewModelFactory.setAccessible(true);
        // Cleared so the next AndroidViewModel gets a factory for this test's application.
        viewModelFactory.set(null, null);
        // Installed before anything asks for the Android key store.
        AndroidKeyStoreProvider.install();
        Robolectric.setupContentProvider(GservicesProvider.class, GservicesProvider.AUTHORITY);
        // Flags 0 makes these user apps, not system apps.
        installPackage("com.android.vending", 83301700, 0);
        installPackage("com.google.android.gms", 12800000, 0);
        // A contacts sync adapter for Google accounts, as Google's apps provide on a device.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[]{new SyncAdapterType("com.android.contacts", "com.google", true, true)});
        shadowOf(AccountManager.get(context)).addAuthenticator("com.google.work");
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(DeviceAdminReceiver.getComponentName(context));
        // 1 means the device has finished setup.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        shadowOf(context.getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(PowerManager.PARTIAL_WAKE_LOCK, true);
        definePermissions(PermissionInfo.PROTECTION_DANGEROUS, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION,
                CAMERA, READ_PHONE_STATE, READ_PHONE_NUMBERS, POST_NOTIFICATIONS);
        definePermissions(PermissionInfo.PROTECTION_NORMAL, INTERNET, ACCESS_NETWORK_STATE, ACCESS_WIFI_STATE, CHANGE_WIFI_STATE, WAKE_LOCK,
                RECEIVE_BOOT_COMPLETED, QUERY_ALL_PACKAGES, REQUEST_DELETE_PACKAGES, KILL_BACKGROUND_PROCESSES, SET_WALLPAPER,
                WRITE_SYNC_SETTINGS, "android.permission.MANAGE_ACCOUNTS", "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION",
                "com.google.android.providers.gsf.permission.READ_GSERVICES");
        // Signature|appop permissions are granted through an app op, not at runtime.
        definePermissions(PermissionInfo.PROTECTION_SIGNATURE | PermissionInfo.PROTECTION_FLAG_APPOP, WRITE_SETTINGS, REQUEST_INSTALL_PACKAGES);
    }

    private static void definePermissions(int protectionLevel, String... names) {
        for (String name : names) {
            PermissionInfo permission = new PermissionInfo();
            permission.name = name;
            permission.packageName = "android";
            permission.protectionLevel = protectionLevel;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(permission);
        }
    }

    /**
     * The flags go to ApplicationInfo unchanged, and 0 means no flags.
     */
    public static void installPackage(String packageName, long versionCode, int flags) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.setLongVersionCode(versionCode);
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
    }

    /** Runs the main looper while the app's background work goes on, until the condition holds (30 s at most). */
    public static boolean idleUntil(BooleanSupplier condition) {
        // At most 600 × 50 ms = 30 s. The condition is checked before the first idle, and the
        // final value is returned so callers can tell a timeout.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interruption becomes unchecked, so callers such as method references need not
                // declare it.
                throw new IllegalStateException(e);
            }
        }
        return condition.getAsBoolean();
    }
}
