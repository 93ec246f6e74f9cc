/*
 * Runs restorePlayStore from the AndroidForWorkAccountSupport library and turns its callback into
 * a synchronous job-step result. execute resets two static fields, starts the restore, then polls
 * until the callback fills them in or 60 seconds pass. The step reports OK only when the callback
 * reported success in time.
 */
package com.telledex.dpc.controller.jobStepExecutionController.executeCommandsImpl;

import android.content.ComponentName;
import android.content.Context;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;

import org.tinylog.Logger;

public class RestorePlayStoreCommandImpl {

  /**
   * The static fields are shared across all execute calls. Null means no callback has arrived yet;
   * the error code is set only by onFailure.
   */
  private static Boolean RestorePlayStoreCallbackResult = null;
  private static WorkingEnvironmentCallback.Error RestorePlayStoreCallbackErrorCode;

  private final static WorkingEnvironmentCallback callback = new WorkingEnvironmentCallback() {
    @Override
    public void onSuccess() {
      RestorePlayStoreCallbackResult = true;
    }

    @Override
    public void onFailure(WorkingEnvironmentCallback.Error error) {
      RestorePlayStoreCallbackResult = false;
      RestorePlayStoreCallbackErrorCode = error;
    }
  };

  /**
   * Checks once per second for up to 60 000 ms; an interrupt is logged and polling continues until
   * a result arrives or the time is up.
   */
  private static void BusyWaitForResult() {
    long startTime = System.currentTimeMillis();
    while (RestorePlayStoreCallbackResult == null && (System.currentTimeMillis() - startTime) < 60 * 1000) {
      try {
        Logger.debug("Busy wait for result... " + (System.currentTimeMillis() - startTime));
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public static void execute(AndroidJobstepResult result, Context context) {
    AndroidForWorkAccountSupport supportObject = new AndroidForWorkAccountSupport(context, new ComponentName(context, DeviceAdminReceiver.class));

    Logger.info("Running restore command on dpc support object.");
    // clear the outcome of a previous run before waiting for the new one
    RestorePlayStoreCallbackResult = null;
    RestorePlayStoreCallbackErrorCode = null;
    supportObject.restorePlayStore(callback);
    // block until the callback has reported a result or the timeout expires
    BusyWaitForResult();

    // A timeout leaves the result null and counts as a failure; in that case the reported error
    // code is null, since onFailure never ran.
    if (RestorePlayStoreCallbackResult == null || !RestorePlayStoreCallbackResult.equals(Boolean.TRUE)) {
      Logger.error("The play store restore command failed with error code: " + RestorePlayStoreCallbackErrorCode);
      result.ErrorCodeForStep = ErrorCode.JobHasFailedSteps;
      result.DetailedError = "The restorePlayStore command failed with error: " + RestorePlayStoreCallbackErrorCode;
    } else {
      Logger.info("The play store restore command finished successfully, the device play store should be in a valid state that is not affected by the play store update bug anymore.");
      result.ErrorCodeForStep = ErrorCode.OK;
    }
  }
}
