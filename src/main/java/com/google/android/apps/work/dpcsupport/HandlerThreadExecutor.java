/*
 * Runs each submitted Runnable on its own newly started HandlerThread. The thread is named after
 * the runnable's class and quits once the runnable has run.
 */
package com.google.android.apps.work.dpcsupport;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;

class HandlerThreadExecutor implements Executor {

  @Override
  public void execute(Runnable runnable) {
    // A null runnable throws at once, before a thread is started.
    if (runnable == null) {
      throw new NullPointerException("Runnable cannot be null");
    }
    HandlerThread handlerThread = new HandlerThread(runnable.getClass().getName());
    handlerThread.start();
    new Handler(handlerThread.getLooper()).post(runnable);
    // quitSafely still delivers messages already queued. That is why the runnable must be posted
    // first; posting after the quit would drop it.
    handlerThread.quitSafely();
  }
}
