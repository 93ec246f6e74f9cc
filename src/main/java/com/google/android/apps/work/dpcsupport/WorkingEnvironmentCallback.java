/*
 * Receives progress and the final outcome of preparing the device's working environment. Only
 * onFailure(Error) and onSuccess must be implemented: onFailure with a throwable forwards to the
 * one-argument form by default, and onStart, onEnd and onProgressChange do nothing unless
 * overridden.
 */
package com.google.android.apps.work.dpcsupport;

public abstract class WorkingEnvironmentCallback {

  public static enum Error {
    PLAY_STORE_NOT_FOUND,
    PLAY_STORE_OUTDATED,
    PLAY_STORE_DOWNLOAD_FAILED,
    PLAY_STORE_DOWNLOAD_TIMEOUT,
    PLAY_STORE_INSTALL_FAILED,
    PLAY_STORE_SIGNATURE_MISMATCH,
    PLAY_STORE_UNINSTALL_FINISHED,
    PLAY_STORE_UNINSTALL_NOT_POSSIBLE,
    PLAY_SERVICES_NOT_FOUND,
    PLAY_SERVICES_OUTDATED,
    PLAY_SERVICES_PACKAGE_UPDATE_FAILED,
    PLAY_SERVICES_SESSION_NOT_FOUND,
    PLAY_SERVICES_UPDATE_CONNECTION_FAILED,
    PLAY_SERVICES_UPDATE_REMOTE_FAILURE,
    PLAY_SERVICES_UPDATE_TIMEOUT,
    PLAY_SERVICES_UPDATE_FAILED_TO_START,
    FAILED_TO_CONNECT_TO_WORK_ACCOUNT_API,
    ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT,
    FAILED_TO_REMOVE_ENROLLER_ACCOUNT,
    CHECKIN_TIMEOUT,
    CHECKIN_COMPLETE_BUT_NO_ANDROID_ID_FOUND,
    FAILED_PRECONDITION,
    EXCEPTION,
    PLAY_STORE_SELF_UPDATE_FAILED,
    PLAY_STORE_SELF_UPDATE_REQUEST_FAILED,
    PLAY_STORE_INDEX_NOT_FOUND,
    PLAY_STORE_SELF_UPDATE_TIMEOUT
  }

  /**
   * Named stages whose start and end are reported through onStart and onEnd.
   */
  public static enum Step {
    PLAY_STORE_SELF_UPDATE_REQUESTED,
    PLAY_STORE_SELF_UPDATE_RETRIED,
    PLAY_STORE_SELF_UPDATE_INTERMEDIATE_JUMP,
    PLAY_STORE_PIN_DOWNLOAD,
    PLAY_STORE_PIN_INSTALL
  }

  public abstract void onFailure(Error error);

  public void onFailure(Error error, Throwable t) {
    onFailure(error);
  }

  public void onEnd(Step step) {}

  public void onProgressChange(float progress) {}

  public void onStart(Step step) {}

  public abstract void onSuccess();;
}
