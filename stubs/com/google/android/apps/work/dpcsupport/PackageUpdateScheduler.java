/*
 * Part of Google's DPC support library (dpcsupport), written from its callers: asks the Play Store
 * to update a package through its package update service (finsky IPackageUpdateService), then waits
 * for the package to be replaced. The service's intent action is not in this tree; the interface
 * name stands for it here.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PatternMatcher;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;
import com.google.android.finsky.services.IPackageUpdateService;

import java.util.concurrent.TimeUnit;

class PackageUpdateScheduler {
    static final long UPDATE_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(10);

    private final Context context;
    private final Handler backgroundHandler;

    PackageUpdateScheduler(Context context, Handler backgroundHandler) {
        this.context = context;
        this.backgroundHandler = backgroundHandler;
    }

    void updatePackage(WorkingEnvironmentCallback callback, String packageName, WorkingEnvironmentOptions options) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                backgroundHandler.post(() -> {
                    requestUpdate(IPackageUpdateService.Stub.asInterface(binder), callback, packageName);
                    context.unbindService(this);
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(IPackageUpdateService.class.getName()).setPackage("com.android.vending");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            Log.e("dpcsupport", "Could not bind the Play Store's package update service.");
            callback.onFailure(Error.PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
        }
    }

    private void requestUpdate(IPackageUpdateService service, WorkingEnvironmentCallback callback, String packageName) {
        Bundle result;
        try {
            result = service.updatePackage(packageName, new Bundle());
        } catch (RemoteException e) {
            Log.e("dpcsupport", "Package update request failed.", e);
            callback.onFailure(Error.PLAY_SERVICES_UPDATE_REMOTE_FAILURE, e);
            return;
        }
        if (result == null) {
            callback.onFailure(Error.PLAY_SERVICES_UPDATE_FAILED_TO_START);
            return;
        }
        Log.i("dpcsupport", "Waiting for the update of " + packageName);
        IntentFilter packageReplaced = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
        packageReplaced.addDataScheme("package");
        packageReplaced.addDataSchemeSpecificPart(packageName, PatternMatcher.PATTERN_LITERAL);
        new BroadcastObserver(context, backgroundHandler, packageReplaced, UPDATE_TIMEOUT_MILLIS) {
            @Override
            void onObserved(Intent intent) {
                callback.onProgressChange(1f);
                callback.onSuccess();
            }

            @Override
            void onTimeout() {
                callback.onFailure(Error.PLAY_SERVICES_UPDATE_TIMEOUT);
            }
        }.startObserving();
    }
}
