/*
 * Handles the account re-authentication broadcast for managed Google Play accounts. It reads the
 * "account" extra, and for a "com.google.work" account it replaces any pending renewal work with
 * one new RenewManagedGooglePlayUserAccountWorker request. The stored worker state is removed
 * before the new request is enqueued.
 */
package com.telledex.dpc.receiver;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.workers.RenewManagedGooglePlayUserAccountWorker;

import org.tinylog.Logger;

/**
 * Broadcast receiver for com.google.android.gms.auth.ACCOUNT_REAUTH_REQUIRED.
 */
public class ReauthRequiredBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("Received ACCOUNT_REAUTH_REQUIRED broadcast");
        String action = intent.getAction();
        // get account type from intent extra
        Account account = null;
        // The typed getParcelableExtra overload exists only from API 33. Older releases use the
        // untyped, deprecated form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            account = intent.getParcelableExtra("account", Account.class);
        } else {
            account = intent.getParcelableExtra("account");
        }
        // Both the action and the account type must match; the type is compared
        // case-insensitively.
        if ("com.google.android.gms.auth.ACCOUNT_REAUTH_REQUIRED".equals(action) &&
                account.type.equalsIgnoreCase("com.google.work")) {
            // start worker
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(RenewManagedGooglePlayUserAccountWorker.class)
                    .addTag("RenewManagedGooglePlayUserAccount")
                    .build();
            WorkManager instance = WorkManager.getInstance(context);
            // Cancelling by tag and then enqueueing unique work with REPLACE leaves one renewal
            // request queued under this name.
            instance.cancelAllWorkByTag("RenewManagedGooglePlayUserAccount");
            PreferencesUtil preferencesUtil = new PreferencesUtil(context);
            preferencesUtil.removePreference("WORKER_STATE_MANAGED_ACCOUNT_FIX");
            instance.enqueueUniqueWork("RenewManagedGooglePlayUserAccount", ExistingWorkPolicy.REPLACE, workRequest);
        }
    }
}
