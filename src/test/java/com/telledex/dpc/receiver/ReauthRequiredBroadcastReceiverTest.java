package com.telledex.dpc.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReauthRequiredBroadcastReceiverTest {

    @Test
    public void reauthOfTheWorkAccountStartsItsRenewal() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With a synchronous executor, enqueued work is recorded by the time the looper has idled.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());

        context.sendBroadcast(new Intent("com.google.android.gms.auth.ACCOUNT_REAUTH_REQUIRED")
                .putExtra("account", new Account("user@example.com", "com.google.work")));
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one entry must exist under the unique work name that renewal is enqueued with.
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("RenewManagedGooglePlayUserAccount").get().size());
    }
}
