/*
 * Wraps the Play services WorkAccountClient calls so that each one blocks until done and is
 * retried. Every operation makes up to five attempts, awaiting the Task with a timeout and
 * sleeping one second between failures. awaitTask only logs errors, so each caller judges an
 * attempt by task.isSuccessful(). Work accounts are found through AccountManager by the type
 * "com.google.work". Because Tasks.await throws on the main thread, these methods must run on
 * another thread.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.auth.account.WorkAccount;
import com.google.android.gms.auth.account.WorkAccountClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Helper with the WorkAccountApi.
 */
class WorkAccountApiHelper {
    // Value for the retry backoff.
    private static final long RETRY_WAIT_INTERVAL_MS = TimeUnit.SECONDS.toMillis(1);

    private final WorkAccountClient client;
    private AccountManager accountManager;

    WorkAccountApiHelper(Context context) {
        client = WorkAccount.getClient(context);
        accountManager = AccountManager.get(context);
    }

    /** Waits for the task to finish, logging any failure. */
    @SuppressWarnings("ThreadPriorityCheck")
    private void awaitTask(Task task, int timeoutSeconds) {
        // A timeout leaves the task unfinished and an execution failure leaves it failed; either
        // way isSuccessful() is false afterwards.
        try {
            Tasks.await(task, timeoutSeconds, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            if (e instanceof InterruptedException) {
                // Restore the interrupted state.
                Thread.currentThread().interrupt();
            }

            Log.e("dpcsupport", "Attempt failed with ", e);
        }
    }

    /**
     * Returns the first account of the work type, or null when there is none.
     */
    private Account getFirstWorkAccount() {
        Account[] accounts = accountManager.getAccountsByType("com.google.work");
        return (accounts != null && accounts.length != 0) ? accounts[0] : null;
    }

    /**
     * Refuses to run if a work account already exists. Each attempt waits up to 20 seconds, and
     * even a failed task may have created the account, so the account list is checked before
     * retrying. Only the fifth attempt (i == 4) rethrows the task's exception, unchecked; if that
     * attempt has no exception, null is returned.
     */
    Account addWorkAccount(String accountName) {
        String msg;
        if (getFirstWorkAccount() != null) {
            msg = "Trying to add another Managed Google Play Account";
            throw new IllegalStateException(msg);
        }

        for (int i = 0; i < 5; ++i) {
            Log.i("dpcsupport", String.format("Adding work account, attempt %d", i));
            Task<Account> task = client.addWorkAccount(accountName);

            awaitTask(task, 20);
            if (task.isSuccessful()) {
                return task.getResult();
            }

            Account account = getFirstWorkAccount();
            if (account != null) {
                Log.i("dpcsupport", "Work account is found: " + account);
                return account;
            }

            Exception exception = task.getException();
            if (i == 4 && exception != null) {
                throw sneakyThrow(exception);
            }

            SystemClock.sleep(RETRY_WAIT_INTERVAL_MS);
        }
        return null;
    }

    /**
     * Up to five attempts of five seconds each. The result is not reported, so callers must
     * confirm the authenticator themselves.
     */
    void enableWorkAuthenticator() {
        for (int i = 0; i < 5; ++i) {
            Log.i("dpcsupport", String.format("Enabling work authenticator, attempt %d", i));
            Task<Void> task = client.setWorkAuthenticatorEnabled(true);

            awaitTask(task, 5);
            if (task.isSuccessful()) {
                return;
            }
            SystemClock.sleep(RETRY_WAIT_INTERVAL_MS);
        }
    }

    /**
     * Returns true on the first successful attempt, or false after five failures.
     */
    boolean removeWorkAccount(Account account) {
        for (int i = 0; i < 5; ++i) {
            Log.i("dpcsupport", String.format("Removing work account %s, attempt %d", account.name, i));
            Task<Void> removeTask = client.removeWorkAccount(account);
            awaitTask(removeTask, 5);
            if (removeTask.isSuccessful()) {
                return true;
            }
            SystemClock.sleep(RETRY_WAIT_INTERVAL_MS);
        }
        return false;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // Type erasure turns the cast into a no-op, so the checked exception propagates
        // undeclared. The RuntimeException return type lets callers write throw sneakyThrow(e),
        // which tells Java that control ends there.
        throw (T) throwable;
    }
}
