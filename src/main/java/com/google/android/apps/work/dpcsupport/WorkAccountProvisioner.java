/*
 * Adds a work account from a token after checking, in a fixed order, that the device is ready: the
 * token is non-empty, Play Store and Play Services are installed and version-compatible, and the
 * work account authenticator is enabled. The first failed check reports its error and stops, so
 * later checks never run. Only when all checks pass does WorkAccountApiHelper add the account.
 * Results go through the callback stored by addWorkAccount, which the private fail and succeed
 * helpers read.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback.Error;

class WorkAccountProvisioner {

  private final Context context;
  private final ComponentName admin;
  private final DevicePolicyManagerHelper devicePolicyManagerHelper;
  private final WorkAccountApiHelper workAccountApiHelper;

  /**
   * Set at the start of each addWorkAccount call and read by fail and succeed; a later call
   * replaces it, so the instance reports to whichever callback was passed last.
   */
  private WorkAccountAddedCallback callback;

  WorkAccountProvisioner(Context context, ComponentName admin) {
    this(context, admin, new WorkAccountApiHelper(context));
  }

  /**
   * Lets a caller supply its own WorkAccountApiHelper, which is also handed to the authenticator
   * check; the DevicePolicyManagerHelper is always built here from the context.
   */
  WorkAccountProvisioner(
      Context context, ComponentName admin, WorkAccountApiHelper workAccountApiHelper) {
    this.context = context;
    this.admin = admin;
    this.workAccountApiHelper = workAccountApiHelper;
    devicePolicyManagerHelper = new DevicePolicyManagerHelper(context);
  }

  private void fail(Error error) {
    callback.onFailure(error);
  }

  private void fail(Error error, Exception t) {
    callback.onFailure(error, t);
  }

  private void succeed(Account account) {
    callback.onAccountReady(account, "");
  }

  /**
   * Every path ends in exactly one call to fail or succeed, so the callback gets one result per
   * call, either onFailure or onAccountReady.
   */
  void addWorkAccount(String token, int maximumPlayServicesVersionCode,
      WorkAccountAddedCallback callback) {
    this.callback = callback;
    if (TextUtils.isEmpty(token)) {
      Log.e("dpcsupport", "Token may not be empty");
      fail(Error.EMPTY_TOKEN);
      return;
    }

    PackageVersionUtils packageVersionUtils = new PackageVersionUtils(context);
    if (!packageVersionUtils.isPlayStoreInstalled()) {
      Log.e("dpcsupport", "Play Store not installed.");
      fail(Error.FAILED_PRECONDITION, new IllegalStateException("Play Store not installed."));
      return;
    }
    if (!packageVersionUtils.isPlayServicesInstalled()) {
      Log.e("dpcsupport", "Play Services not installed.");
      fail(Error.FAILED_PRECONDITION, new IllegalStateException("Play Services not installed."));
      return;
    }
    if (!packageVersionUtils.isPlayStoreVersionCompatible()) {
      Log.e("dpcsupport",
          "Play Store not up to date. Call ensureWorkingEnvironment before adding an account.");
      fail(Error.FAILED_PRECONDITION, new IllegalStateException("Play Store not up to date."));
      return;
    }
    // maximumPlayServicesVersionCode goes straight to the compatibility check; this method applies
    // no range of its own.
    if (!packageVersionUtils.isPlayServicesVersionCompatible(maximumPlayServicesVersionCode)) {
      Log.e("dpcsupport",
          "Play Services not up to date. Call ensureWorkingEnvironment before adding an account.");
      fail(Error.FAILED_PRECONDITION, new IllegalStateException("Play Services not up to date."));
      return;
    }

    WorkAccountAuthenticatorEnabler workAccountAuthenticatorEnabler =
        new WorkAccountAuthenticatorEnabler(context, admin, devicePolicyManagerHelper,
            workAccountApiHelper);
    // Checked last among the preconditions, only after both apps are confirmed present and
    // compatible.
    if (!workAccountAuthenticatorEnabler.isWorkAccountAuthenticatorEnabled()) {
      Log.e("dpcsupport", "Work account authenticator has not been enabled. "
          + "Call ensureWorkingEnvironment before adding an account.");
      fail(Error.FAILED_PRECONDITION,
          new IllegalStateException("Work account authenticator has not been enabled."));
      return;
    }

    Account account;
    // Any exception from the add, checked or not, is reported as EXCEPTION_ADDING_ACCOUNT with the
    // cause attached instead of being thrown to the caller.
    try {
      account = workAccountApiHelper.addWorkAccount(token);
    } catch (Exception e) {
      fail(Error.EXCEPTION_ADDING_ACCOUNT, e);
      return;
    }
    if (account != null) {
      Log.i("dpcsupport", "Work account added.");
      succeed(account);
    } else {
      // A null account with no exception is also reported as EXCEPTION_ADDING_ACCOUNT, but without
      // a throwable.
      fail(Error.EXCEPTION_ADDING_ACCOUNT);
    }
  }
}
