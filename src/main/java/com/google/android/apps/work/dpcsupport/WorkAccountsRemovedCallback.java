/*
 * Receives the outcome of removing work accounts; unless overridden, the two-argument onFailure
 * drops the throwable and forwards to onFailure(Error).
 */
package com.google.android.apps.work.dpcsupport;

public abstract class WorkAccountsRemovedCallback {

  public static enum Error {
    EXCEPTION_REMOVING_ACCOUNT,
    FAILED_PRECONDITION
  }

  public abstract void onFailure(Error error);

  public void onFailure(Error error, Throwable t) {
    onFailure(error);
  }

  public abstract void onSuccess();
}
