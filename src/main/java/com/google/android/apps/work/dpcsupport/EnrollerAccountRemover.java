/*
 * Removes every account of type "com.google" whose name has no "@", retrying each one until it
 * goes or its attempts run out. removeEnrollerAccounts gets the candidates from
 * getEnrollerAccounts and calls removeAccount for each in turn. removeAccount checks owner status,
 * the disabled account types and a user restriction, then runs GoogleAuthUtil.removeAccount in an
 * AsyncTask and waits up to 30 seconds for its result. Both the sleeps and the waits block the
 * calling thread.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.UserManager;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class EnrollerAccountRemover {
    private static final String TAG = "dpcsupport";
    /**
     * Each account gets up to 50 attempts, 10 seconds apart. In the worst case that is 50 × 30 s
     * of task timeouts plus 49 × 10 s of sleeps, about 28 minutes per account.
     */
    private static final int REMOVE_ENROLLER_ACCOUNT_NUM_RETRIES = 50;
    private static final long REMOVE_ENROLLER_ACCOUNT_RETRY_WAIT_INTERVAL_MS =
                (int) TimeUnit.MILLISECONDS.convert(10L, TimeUnit.SECONDS);

    private final Context context;
    private final DevicePolicyManagerHelper devicePolicyManagerHelper;
    private final DevicePolicyManager devicePolicyManager;
    private final UserManager userManager;

    EnrollerAccountRemover(Context context) {
        this.context = context;
        devicePolicyManagerHelper = new DevicePolicyManagerHelper(context);
        devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    /**
     * Stops at the first account that fails every attempt and returns false, so later accounts are
     * never tried. Returns true when no enroller accounts exist.
     */
    boolean removeEnrollerAccounts() {
        for (Account account : getEnrollerAccounts()) {
            Log.i(TAG, "Removing enroller account: " + account.name);

            boolean success = false;
            for (int i = 0; i < REMOVE_ENROLLER_ACCOUNT_NUM_RETRIES && !success; i++) {
                success = removeAccount(account);

                // No sleep follows the last attempt, so a final failure returns at once.
                if (i < REMOVE_ENROLLER_ACCOUNT_NUM_RETRIES - 1 && !success) {
                    SystemClock.sleep(REMOVE_ENROLLER_ACCOUNT_RETRY_WAIT_INTERVAL_MS);
                }
            }

            if (!success) {
                // We were unable to remove a single Enroller account.
                return false;
            }
        }

        return true;
    }

    private List<Account> getEnrollerAccounts() {
        AccountManager accountManager = AccountManager.get(context);
        Account[] googleAccounts = accountManager.getAccountsByType("com.google");

        List<Account> enrollerAccount = new ArrayList<>();
        for (Account account : googleAccounts) {
            if (!account.name.contains("@")) {
                enrollerAccount.add(account);
            } else {
                Log.w(TAG, "Skipping removal of non-enroller account: " + account.name);
            }
        }

        return enrollerAccount;
    }

    private boolean removeAccount(Account account) {
        // These checks run again on every attempt. If one keeps failing, the caller still sits
        // through all 50 attempts and their sleeps before getting false.
        if (!devicePolicyManagerHelper.isDeviceOwner()
                && !devicePolicyManagerHelper.isOrganizationOwnedDeviceWithManagedProfile()) {
            Log.e(TAG, "Cannot remove enroller accounts when not device owner or COPE.");
            return false;
        }
        if (Arrays.asList(devicePolicyManager.getAccountTypesWithManagementDisabled())
                .contains("com.google")) {
            Log.e(TAG, "Cannot remove enroller accounts if Google account management is disabled");
            return false;
        }
        if (userManager.hasUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS)) {
            Log.e(TAG, "Cannot remove enroller accounts disallowed modifying accounts");
            return false;
        }

        // The removal call runs on the AsyncTask's background thread while this thread waits on
        // get() below.
        AsyncTask<Account, Void, Boolean> removeAsyncTask = new AsyncTask<Account, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Account... accounts) {
                Account account = accounts[0];
                try {
                    Bundle result = GoogleAuthUtil.removeAccount(context, account);
                    // A missing KEY_BOOLEAN_RESULT in the bundle reads as false.
                    return result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                } catch (GoogleAuthException | IOException e) {
                    Log.e(TAG, "Failed to remove enroller account: " + account.name, e);
                    return false;
                }
            }
        };

        removeAsyncTask.execute(account);

        try {
            // On timeout the task is cancelled with interruption and the attempt counts as failed.
            return removeAsyncTask.get(30L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so that callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            Log.e(TAG, "Failed to remove enroller account - thread interrupted", e);
        } catch (ExecutionException e) {
            Log.e(TAG, "Failed to remove enroller account - failed", e);
        } catch (TimeoutException e) {
            Log.e(TAG, "Failed to remove enroller account - timed out", e);
            removeAsyncTask.cancel(true);
        }

        return false;
    }
}
