/*
 * Part of Google's DPC support library (dpcsupport), whose missing classes no registry serves;
 * written from its callers. The app's entry point: prepares the managed Google Play working
 * environment, adds and removes the work account and restores the Play Store through the library's
 * classes. Their blocking steps run on a background thread; every result is posted to the main thread.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class AndroidForWorkAccountSupport {
    /** The Play services version the work account API needs; also the least client library version (EnvironmentPreparer). */
    private static final int MIN_PLAY_SERVICES_VERSION = 11200000;

    private final Context context;
    private final ComponentName admin;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AndroidForWorkAccountSupport(Context context, ComponentName admin) {
        this.context = context.getApplicationContext();
        this.admin = admin;
    }

    public void ensureWorkingEnvironment(WorkingEnvironmentCallback callback) {
        Handler backgroundHandler = startBackgroundHandler();
        WorkingEnvironmentCallback mainThreadCallback = onMainThread(callback, backgroundHandler.getLooper());
        backgroundHandler.post(() -> new EnvironmentPreparer(context, admin, backgroundHandler, MIN_PLAY_SERVICES_VERSION)
                .prepareEnvironment(mainThreadCallback, new WorkingEnvironmentOptions.Builder().build()));
    }

    public void restorePlayStore(WorkingEnvironmentCallback callback) {
        Handler backgroundHandler = startBackgroundHandler();
        WorkingEnvironmentCallback mainThreadCallback = onMainThread(callback, backgroundHandler.getLooper());
        backgroundHandler.post(() -> PlayStoreRestorer.newInstance(context, admin, backgroundHandler, mainThreadCallback)
                .restorePlayStore());
    }

    public void addAndroidForWorkAccount(String token, WorkAccountAddedCallback callback) {
        WorkAccountAddedCallback mainThreadCallback = new WorkAccountAddedCallback() {
            @Override
            public void onAccountReady(Account account, String credential) {
                mainHandler.post(() -> callback.onAccountReady(account, credential));
            }

            @Override
            public void onFailure(Error error) {
                mainHandler.post(() -> callback.onFailure(error));
            }

            @Override
            public void onFailure(Error error, Throwable throwable) {
                mainHandler.post(() -> callback.onFailure(error, throwable));
            }
        };
        new HandlerThreadExecutor().execute(() ->
                new WorkAccountProvisioner(context, admin).addWorkAccount(token, MIN_PLAY_SERVICES_VERSION, mainThreadCallback));
    }

    public void removeAllAndroidForWorkAccounts(WorkAccountsRemovedCallback callback) {
        WorkAccountsRemovedCallback mainThreadCallback = new WorkAccountsRemovedCallback() {
            @Override
            public void onSuccess() {
                mainHandler.post(callback::onSuccess);
            }

            @Override
            public void onFailure(Error error) {
                mainHandler.post(() -> callback.onFailure(error));
            }

            @Override
            public void onFailure(Error error, Throwable throwable) {
                mainHandler.post(() -> callback.onFailure(error, throwable));
            }
        };
        new HandlerThreadExecutor().execute(() ->
                new WorkAccountRemover(context).removeAllWorkAccounts(MIN_PLAY_SERVICES_VERSION, mainThreadCallback));
    }

    /** A thread that lives until the flow reports its result, for the steps that wait on it. */
    private static Handler startBackgroundHandler() {
        HandlerThread thread = new HandlerThread("dpcsupport");
        thread.start();
        return new Handler(thread.getLooper());
    }

    /** Posts every call to the main thread; the final result also ends the flow's thread. */
    private WorkingEnvironmentCallback onMainThread(WorkingEnvironmentCallback callback, Looper backgroundLooper) {
        return new WorkingEnvironmentCallback() {
            @Override
            public void onFailure(Error error) {
                backgroundLooper.quitSafely();
                mainHandler.post(() -> callback.onFailure(error));
            }

            @Override
            public void onFailure(Error error, Throwable t) {
                backgroundLooper.quitSafely();
                mainHandler.post(() -> callback.onFailure(error, t));
            }

            @Override
            public void onSuccess() {
                backgroundLooper.quitSafely();
                mainHandler.post(callback::onSuccess);
            }

            @Override
            public void onProgressChange(float progress) {
                mainHandler.post(() -> callback.onProgressChange(progress));
            }

            @Override
            public void onStart(Step step) {
                mainHandler.post(() -> callback.onStart(step));
            }

            @Override
            public void onEnd(Step step) {
                mainHandler.post(() -> callback.onEnd(step));
            }
        };
    }
}
