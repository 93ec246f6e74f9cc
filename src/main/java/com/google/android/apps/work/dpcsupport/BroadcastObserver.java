package com.google.android.apps.work.dpcsupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

/**
 * An observer for broadcasts that has a given timeout. Call {@link #startObserving} to start
 * waiting for the broadcast, and then a subclass callback will be invoked (if there is an exact
 * matching broadcast) or the timeout period has expired.
 */
abstract class BroadcastObserver {
  private final Context context;
  private final Handler backgroundHandler;
  private final IntentFilter intentFilter;
  private final long timeoutMillis;
  private BroadcastReceiver broadcastReceiver;
  private boolean resultDelivered;

  /**
   * Constructs the observer.
   *
   * @param context the context used to register the receiver
   * @param backgroundHandler handler to wait for the broadcasts and invoke the callback
   * @param intentFilter what broadcast to wait for
   * @param timeoutMillis period to wait for the broadcast, after which {@link #onTimeout} will be
   *     invoked
   */
  BroadcastObserver(
      Context context,
      Handler backgroundHandler,
      IntentFilter intentFilter,
      long timeoutMillis) {
    this.context = context;
    this.backgroundHandler = backgroundHandler;
    this.intentFilter = intentFilter;
    this.timeoutMillis = timeoutMillis;
    this.broadcastReceiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, final Intent intent) {
            // The filter is checked again here because a receiver registered with a filter can
            // still get broadcasts whose action differs; only a matching action may end the wait.
            if (BroadcastObserver.this.intentFilter.hasAction(intent.getAction())) {
              // The result is handed to the background handler so it runs on the same thread as
              // the timeout, not on the main thread where onReceive runs.
              backgroundHandler.post(
                  new Runnable() {
                    @Override
                    public void run() {
                      deliverResult(false, intent);
                    }
                  });
            }
          }
        };
    // Stays true once set, so only the first of broadcast or timeout reaches a callback.
    this.resultDelivered = false;
  }

  /**
   * Callback that gets called if the desired broadcast is received before the timeout expires.
   */
  abstract void onObserved(Intent intent);

  /**
   * Callback that gets called if the desired broadcast is not received before the timeout expires.
   */
  abstract void onTimeout();

  /**
   * Starts to observe the broadcast. Should be called right after the object is constructed.
   */
  void startObserving() {
    // From API 33 a receiver for broadcasts sent by other apps must be registered with an explicit
    // export flag; the checkin broadcast comes from another package, so it is exported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(
          this.broadcastReceiver,
          this.intentFilter,
          Context.RECEIVER_EXPORTED);
    } else {
      context.registerReceiver(this.broadcastReceiver, this.intentFilter);
    }

    // The timeout is always posted and never removed; after a broadcast it still runs, but
    // deliverResult ignores it because the result was already delivered.
    backgroundHandler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            deliverResult(true, null);
          }
        },
        this.timeoutMillis);
  }

  /**
   * Delivers the result of waiting for the broadcast. If the result has already been delivered,
   * do nothing (e.g. don't invoke the callback). It will stop observing the broadcast and then call
   * onTimeout if the result is deemed as timed out, or onObserved if it's an actual broadcast that
   * was received and matched in the IntentFilter.
   */
  private synchronized void deliverResult(boolean isTimedOut, Intent intent) {
    // Synchronized with this guard, a broadcast and a timeout arriving together yield exactly one
    // callback.
    if (!this.resultDelivered) {
      this.resultDelivered = true;
      // Unregistering before the callback means no second broadcast can post more work while the
      // callback runs.
      stopObserving();
      if (isTimedOut) {
        onTimeout();
      } else {
        onObserved(intent);
      }
    }
  }

  /**
   * Stops observing the broadcast (by unregistering the receiver).
   */
  private void stopObserving() {
    // Null after the first unregister, so a second call never unregisters twice, which would
    // throw.
    if (this.broadcastReceiver != null) {
      this.context.unregisterReceiver(this.broadcastReceiver);
      this.broadcastReceiver = null;
    }
  }
}
