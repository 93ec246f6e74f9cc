package com.google.android.apps.work.dpcsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.SyncAdapterType;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** The managed Google Play jobs of dpcsupport on a device with the Play Store and Google Play services. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class AndroidForWorkAccountSupportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, "com.telledex.dpc.DeviceAdminReceiver");
    private final AccountManager accountManager = AccountManager.get(app);
    private final DevicePolicyManager devicePolicyManager = app.getSystemService(DevicePolicyManager.class);

    /** The device: this app is device owner; Google's apps are installed with a sync adapter. */
    @Before
    public void setUpDevice() {
        shadowOf(devicePolicyManager).setDeviceOwner(admin);
        installPackage("com.android.vending", 83301700, 0);
        installPackage("com.google.android.gms", 12800000, 0);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {new SyncAdapterType("com.android.contacts", "com.google", true, true)});
    }

    static void installPackage(String packageName, long versionCode, int flags) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.setLongVersionCode(versionCode);
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
    }

    /** Runs the main looper until the background work has posted a result. */
    static void waitFor(AtomicReference<String> result) throws InterruptedException {
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Records the result, and whether it came on the main thread. */
    static WorkingEnvironmentCallback recorder(AtomicReference<String> result) {
        return new WorkingEnvironmentCallback() {
            @Override
            public void onFailure(Error error) {
                result.set(error.name());
            }

            @Override
            public void onSuccess() {
                result.set(Looper.myLooper() == Looper.getMainLooper() ? "success on main thread" : "success elsewhere");
            }
        };
    }

    @Test
    public void preparingTheWorkingEnvironmentRemovesEnrollerAccountsAndEnablesTheWorkAccountAdmin() throws Exception {
        shadowOf(accountManager).addAuthenticator("com.google.work");
        accountManager.addAccountExplicitly(new Account("enroller", "com.google"), null, null);
        accountManager.addAccountExplicitly(new Account("user@example.com", "com.google"), null, null);
        AtomicReference<String> result = new AtomicReference<>();

        new AndroidForWorkAccountSupport(app, admin).ensureWorkingEnvironment(recorder(result));
        waitFor(result);

        assertEquals("success on main thread", result.get());
        Account[] googleAccounts = accountManager.getAccountsByType("com.google");
        assertEquals(1, googleAccounts.length);
        assertEquals("user@example.com", googleAccounts[0].name);
        assertTrue(devicePolicyManager.getApplicationRestrictions(admin, "com.google.android.gms").getBoolean("enableWorkAccountAdmin"));
    }

    @Test
    public void workingEnvironmentNeedsThePlayStore() throws Exception {
        shadowOf(app.getPackageManager()).deletePackage("com.android.vending");
        AtomicReference<String> result = new AtomicReference<>();

        new AndroidForWorkAccountSupport(app, admin).ensureWorkingEnvironment(recorder(result));
        waitFor(result);

        assertEquals("PLAY_STORE_NOT_FOUND", result.get());
    }

    @Test
    public void workAccountIsAddedAndRemoved() throws Exception {
        shadowOf(accountManager).addAuthenticator("com.google.work");
        AndroidForWorkAccountSupport support = new AndroidForWorkAccountSupport(app, admin);
        AtomicReference<String> added = new AtomicReference<>();
        support.addAndroidForWorkAccount("managed-play-token", new WorkAccountAddedCallback() {
            @Override
            public void onAccountReady(Account account, String credential) {
                added.set(account.name);
            }

            @Override
            public void onFailure(Error error) {
                added.set(error.name());
            }
        });
        waitFor(added);
        Account[] workAccounts = accountManager.getAccountsByType("com.google.work");
        assertEquals(1, workAccounts.length);
        assertEquals(workAccounts[0].name, added.get());

        AtomicReference<String> removed = new AtomicReference<>();
        support.removeAllAndroidForWorkAccounts(new WorkAccountsRemovedCallback() {
            @Override
            public void onFailure(Error error) {
                removed.set(error.name());
            }

            @Override
            public void onSuccess() {
                removed.set("success");
            }
        });
        waitFor(removed);
        assertEquals("success", removed.get());
        assertEquals(0, accountManager.getAccountsByType("com.google.work").length);
    }

    @Test
    public void workAccountNeedsTheWorkAuthenticator() throws Exception {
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
        waitFor(added);
        assertEquals("FAILED_PRECONDITION", added.get());
    }

    @Test
    public void playStoreThatIsNotStuckIsLeftAsItIs() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();

        new AndroidForWorkAccountSupport(app, admin).restorePlayStore(recorder(result));
        waitFor(result);

        assertEquals("success on main thread", result.get());
    }

    @Test
    public void stuckPlayStoreUpdateCanOnlyBeUninstalledByTheDeviceOwner() throws Exception {
        shadowOf(devicePolicyManager).setDeviceOwner(null);
        installPackage("com.android.vending", 80000000, ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        AtomicReference<String> result = new AtomicReference<>();

        new AndroidForWorkAccountSupport(app, admin).restorePlayStore(recorder(result));
        waitFor(result);

        assertEquals("PLAY_STORE_UNINSTALL_NOT_POSSIBLE", result.get());
    }
}
