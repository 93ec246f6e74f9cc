package com.telledex.dpc.ui.viewmodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.telledex.dpc.DeviceHost;
import com.telledex.dpc.DeviceAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Enrollment's first step: the managed Google Play working environment, then managed configurations. */
@RunWith(RobolectricTestRunner.class)
public class WorkingEnvironmentTest {
    @Test
    public void enrollmentPreparesTheWorkingEnvironmentAndEnablesManagedConfigurations() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = DeviceAdminReceiver.getComponentName(app);
        DeviceHost.setUp();
        AccountManager accountManager = AccountManager.get(app);
        accountManager.addAccountExplicitly(new Account("enroller", "com.google"), null, null);
        accountManager.addAccountExplicitly(new Account("user@example.com", "com.google"), null, null);
        EnrollmentActivityVM viewModel = new EnrollmentActivityVM(app);

        viewModel.ensureWorkingEnvironment(null, null);
        // Polls up to 1000 × 10 ms, about 10 s, idling the main looper so that posted callbacks
        // can set the flag.
        for (int i = 0; i < 1000 && !viewModel.ensureWorkingEnvironmentFinished; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // This fails if the loop ran out before the flag was set.
        assertTrue(viewModel.ensureWorkingEnvironmentFinished);
        Account[] googleAccounts = accountManager.getAccountsByType("com.google");
        assertEquals(1, googleAccounts.length);
        assertEquals("user@example.com", googleAccounts[0].name);
        // Managed configurations count as enabled only when both the Play services restriction and
        // the dpcsupport admin preference are set.
        assertTrue(app.getSystemService(DevicePolicyManager.class)
                .getApplicationRestrictions(admin, "com.google.android.gms").getBoolean("enableWorkAccountAdmin"));
        assertEquals(admin.flattenToString(),
                app.getSharedPreferences("com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler", Context.MODE_PRIVATE)
                        .getString("managed_configurations_admin_component", null));
    }
}
