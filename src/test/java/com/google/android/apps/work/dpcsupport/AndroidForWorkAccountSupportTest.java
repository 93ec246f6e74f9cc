package com.google.android.apps.work.dpcsupport;

import com.telledex.dpc.DeviceHost;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;

import com.telledex.dpc.DeviceAdminReceiver;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The preconditions of the managed Google Play jobs (the jobs themselves: WorkingEnvironmentTest, WorkAccountRenewalTest, PlayStoreRestoreTest). */
@RunWith(RobolectricTestRunner.class)
public class AndroidForWorkAccountSupportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = DeviceAdminReceiver.getComponentName(app);

    /**
     * Each test starts from the device state DeviceHost.setUp prepares.
     */
    @Before
    public void setUpDevice() throws Exception {
        DeviceHost.setUp();
    }

    /**
     * Records "success" or the error's name, so each test compares plain strings.
     */
    private static WorkingEnvironmentCallback recorder(AtomicReference<String> result) {
        return new WorkingEnvironmentCallback() {
            @Override
            public void onFailure(Error error) {
                result.set(error.name());
            }

            @Override
            public void onSuccess() {
                result.set("success");
            }
        };
    }

    @Test
    public void workingEnvironmentNeedsThePlayStore() throws Exception {
        // With the Play Store package removed, the working environment check must fail.
        shadowOf(app.getPackageManager()).deletePackage("com.android.vending");
        AtomicReference<String> result = new AtomicReference<>();

        new AndroidForWorkAccountSupport(app, admin).ensureWorkingEnvironment(recorder(result));
        // The callback arrives asynchronously, so the test waits until a result is recorded.
        DeviceHost.idleUntil(() -> result.get() != null);

        assertEquals("PLAY_STORE_NOT_FOUND", result.get());
    }

    @Test
    public void workAccountNeedsAnUpToDatePlayStore() throws Exception {
        // The Play Store is installed with version 80000000 and no flags. The test expects the
        // account add to be refused with FAILED_PRECONDITION.
        DeviceHost.installPackage("com.android.vending", 80000000, 0);
        AtomicReference<String> added = new AtomicReference<>();

        new AndroidForWorkAccountSupport(app, admin).addAndroidForWorkAccount("token", new WorkAccountAddedCallback() {
            @Override
            public void onAccountReady(Account account, String credential) {
                added.set("added");
            }

            @Override
            public void onFailure(Error error) {
                added.set(error.name());
            }
        });
        DeviceHost.idleUntil(() -> added.get() != null);

        assertEquals("FAILED_PRECONDITION", added.get());
    }

    @Test
    public void stuckPlayStoreUpdateCanOnlyBeUninstalledByTheDeviceOwner() throws Exception {
        // With no device owner set, the DPC does not own the device.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(null);
        // A system Play Store carrying an update counts as a stuck update. Since the DPC isn't
        // device owner here, restoring must fail with PLAY_STORE_UNINSTALL_NOT_POSSIBLE.
        DeviceHost.installPackage("com.android.vending", 80000000, ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        AtomicReference<String> result = new AtomicReference<>();

        new AndroidForWorkAccountSupport(app, admin).restorePlayStore(recorder(result));
        DeviceHost.idleUntil(() -> result.get() != null);

        assertEquals("PLAY_STORE_UNINSTALL_NOT_POSSIBLE", result.get());
    }
}
