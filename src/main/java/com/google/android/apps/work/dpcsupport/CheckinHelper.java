package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Checks whether the device has finished checkin, and if not, waits for checkin to complete.
 */
class CheckinHelper {
  private static final Uri GSERVICES_URI =
      Uri.parse("content://com.google.android.gsf.gservices");

  private static final IntentFilter CHECKIN_COMPLETE_INTENT_FILTER =
      new IntentFilter("com.google.android.checkin.CHECKIN_COMPLETE");

  static final long CHECKIN_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(2);

  private final Context context;
  private final Handler backgroundHandler;

  CheckinHelper(Context context, Handler backgroundHandler) {
    this.context = context;
    this.backgroundHandler = backgroundHandler;
  }

  /**
   * Checks if the device currently has an android id.
   */
  private boolean androidIdExists() {
    Cursor cursor = null;
    try {
      cursor =
          this.context
              .getContentResolver()
              .query(GSERVICES_URI, null, null, new String[] {"android_id"}, null);
      // At least two columns are needed because the value is read from index 1; a missing row or
      // short row counts as no android id.
      if (cursor == null || !cursor.moveToFirst() || cursor.getColumnCount() < 2) {
        return false;
      }
      // Null or empty means no id has been assigned yet.
      String androidIdString = cursor.getString(1);
      return !TextUtils.isEmpty(androidIdString);
    } catch (NumberFormatException e) {
      Log.e("dpcsupport", "Exception parsing android id.", e);
      return false;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Checks if the device has an android id, indicating checkin has completed, and if not,
   * waits for it to be assigned.
   */
  void ensureCheckinComplete(final WorkingEnvironmentCallback callback) {

    // First, check if there is an android id assigned. If there is, then checkin is complete so
    // we can move on, otherwise wait.
    if (androidIdExists()) {
      Log.i("dpcsupport", "Device has already done checkin.");
      callback.onSuccess();
      return;
    }

    // From here the result always arrives asynchronously on the background handler, after at most
    // CHECKIN_TIMEOUT_MILLIS.
    Log.i("dpcsupport", "Ensuring checkin is complete.");

    // Create the broadcast observer, which waits for the checkin complete broadcast, and then does
    // some post-processing of the result to check the android id is set.
    BroadcastObserver checkinCompleteObserver =
        new BroadcastObserver(
            this.context,
            this.backgroundHandler,
            CHECKIN_COMPLETE_INTENT_FILTER,
            CHECKIN_TIMEOUT_MILLIS) {

          @Override
          void onObserved(Intent intent) {
            // The broadcast alone does not prove success; the id is read again to confirm checkin
            // gave the device one.
            if (androidIdExists()) {
              Log.i("dpcsupport", "Checkin completed successfully.");
              callback.onSuccess();
            } else {
              Log.e("dpcsupport", "Checkin complete but no android id found.");
              callback.onFailure(WorkingEnvironmentCallback.Error.CHECKIN_COMPLETE_BUT_NO_ANDROID_ID_FOUND);
            }
          }

          @Override
          void onTimeout() {
            // Checkin can finish without this observer seeing the broadcast, so the id is checked
            // once more before reporting a timeout failure.
            if (androidIdExists()) {
              Log.w("dpcsupport", "Checkin completed after timeout.");
              callback.onSuccess();
            } else {
              Log.e("dpcsupport", "Timeout waiting for checkin.");
              callback.onFailure(WorkingEnvironmentCallback.Error.CHECKIN_TIMEOUT);
            }
          }
        };

    // Registration happens only after androidIdExists returned false, so a checkin that completes
    // between the two steps is caught by the timeout check.
    checkinCompleteObserver.startObserving();
  }
}
