package com.google.android.apps.work.dpcsupport;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.telledex.dpc.DeviceAdminReceiver;

import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** The device of the managed Google Play tests: what Google's apps and the owner set-up bring to it. */
public final class DeviceWithGoogleApps {
    /** This app is device owner; the Play Store and Play services are installed, with their sync adapter and work authenticator. */
    public static void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setDeviceOwner(DeviceAdminReceiver.getComponentName(context));
        installPackage("com.android.vending", 83301700, 0);
        installPackage("com.google.android.gms", 12800000, 0);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {new SyncAdapterType("com.android.contacts", "com.google", true, true)});
        shadowOf(AccountManager.get(context)).addAuthenticator("com.google.work");
    }

    public static void installPackage(String packageName, long versionCode, int flags) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.setLongVersionCode(versionCode);
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
    }

    /** Runs the main looper, where results are posted, until there is one (10 s at most). */
    public static void waitFor(AtomicReference<?> result) throws InterruptedException {
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
