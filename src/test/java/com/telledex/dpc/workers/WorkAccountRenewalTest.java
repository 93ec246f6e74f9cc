package com.telledex.dpc.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;
import android.os.UserManager;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.telledex.dpc.DeviceHost;
import com.telledex.dpc.StubServerEnrollment;
import com.telledex.stub.server.StubServer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Renewing the managed Google Play account: the old work account is removed and the one the server names is added. */
@RunWith(RobolectricTestRunner.class)
public class WorkAccountRenewalTest {
    @Test
    public void workerReplacesTheWorkAccountWithTheServersNewOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceHost.setUp();
        StubServer server = StubServerEnrollment.enroll(context);
        AccountManager accountManager = AccountManager.get(context);
        // An existing work account is added before the worker runs, so the test can see it
        // replaced.
        accountManager.addAccountExplicitly(new Account("old-work-account", "com.google.work"), null, null);
        try {
            ExecutorService workerThread = Executors.newSingleThreadExecutor();
            RenewManagedGooglePlayUserAccountWorker worker =
                    TestWorkerBuilder.from(context, RenewManagedGooglePlayUserAccountWorker.class, workerThread).build();
            // doWork runs on its own thread so that this thread can keep idling the main looper,
            // where the account library posts its results.
            Future<ListenableWorker.Result> result = workerThread.submit(worker::doWork);
            // This loops until the worker ends, with no limit on rounds.
            while (!result.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }

            assertTrue(result.get() instanceof ListenableWorker.Result.Success);
            Account[] workAccounts = accountManager.getAccountsByType("com.google.work");
            // Exactly one work account must remain, and it must not be the old one, so removal
            // happens as well as addition.
            assertEquals(1, workAccounts.length);
            assertNotEquals("old-work-account", workAccounts[0].name);
            // The renewal also leaves account changes disallowed for the user.
            assertTrue(context.getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS));
        } finally {
            server.stop();
        }
    }
}
