/*
 * Removes every account of type com.google.work from the device after checking that Play Services
 * is installed and compatible with the given maximum version code; Play Store is not checked here.
 * The result reaches the callback stored by removeAllWorkAccounts: onSuccess only when every
 * removal succeeds, otherwise one EXCEPTION_REMOVING_ACCOUNT failure.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;
import com.google.android.apps.work.dpcsupport.WorkAccountsRemovedCallback.Error;

public class WorkAccountRemover {

  private final Context context;
  private final WorkAccountApiHelper workAccountApiHelper;

  /**
   * Set at the start of each removeAllWorkAccounts call; fail and succeed read it, so a later call
   * replaces it.
   */
  private WorkAccountsRemovedCallback callback;

  WorkAccountRemover(Context context) {
    this(context, new WorkAccountApiHelper(context));
  }

  WorkAccountRemover(Context context,
      WorkAccountApiHelper workAccountApiHelper) {
    this.context = context;
    this.workAccountApiHelper = workAccountApiHelper;
  }

  private void fail(Error error) {
    callback.onFailure(error);
  }

  private void fail(Error error, Exception t) {
    callback.onFailure(error, t);
  }

  /**
   * Uses the non-short-circuit & so a failed removal does not skip the rest: with three accounts
   * where the second fails, all three removals run and the result is false. An empty array counts
   * as success.
   */
  private boolean removeWorkAccounts(Account[] accounts) {
    boolean allSuccess = true;

    if (accounts.length == 0) {
      return true;
    }
    for (Account account : accounts) {
      allSuccess = allSuccess & workAccountApiHelper.removeWorkAccount(account);
    }
    return allSuccess;
  }

  private void succeed() {
    callback.onSuccess();
  }

  void removeAllWorkAccounts(int maximumPlayServicesVersionCode,
      WorkAccountsRemovedCallback callback) {
    this.callback = callback;

    PackageVersionUtils packageVersionUtils = new PackageVersionUtils(context);
    if (!packageVersionUtils.isPlayServicesInstalled()) {
      Log.e("dpcsupport", "Play Services not installed.");
      fail(Error.FAILED_PRECONDITION,
          new IllegalStateException("Play Services not installed"));
      return;
    }
    if (!packageVersionUtils.isPlayServicesVersionCompatible(maximumPlayServicesVersionCode)) {
      Log.e("dpcsupport",
          "Play Services not up to date. Call ensureWorkingEnvironment before removing accounts.");
      fail(Error.FAILED_PRECONDITION,
          new IllegalStateException("Play Services not up to date. "
              + "Call ensureWorkingEnvironment before removing accounts."));
      return;
    }

    // Only whether all removals succeeded reaches the callback, not which account failed.
    if (!removeWorkAccounts(AccountManager.get(context).getAccountsByType("com.google.work"))) {
      fail(Error.EXCEPTION_REMOVING_ACCOUNT);
      return;
    }
    succeed();
  }
}
