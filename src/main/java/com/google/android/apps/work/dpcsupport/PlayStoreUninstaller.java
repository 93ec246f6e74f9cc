/*
 * Asks PackageInstaller to uninstall the Play Store package and turns the result broadcast into
 * one WorkingEnvironmentCallback call. The object registers itself as receiver for an action aimed
 * at this app only, hands the installer a one-shot PendingIntent for that action, and handles the
 * result on the background handler. A three-second Timer feeds a synthetic broadcast through the
 * same path if no result has arrived. The finished flag stops a late real result from reporting
 * success a second time.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Attempt to uninstall Play Store updates.
 */
class PlayStoreUninstaller extends BroadcastReceiver {
    private static final String ACTION_PLAY_STORE_UNINSTALL_COMPLETE =
            "PLAY_STORE_UNINSTALL_COMPLETE";
    private final PackageInstaller packageInstaller;
    private final Handler backgroundHandler;
    private final Context context;
    private WorkingEnvironmentCallback callback;
    private boolean finished;

    PlayStoreUninstaller(Context context, ComponentName admin, Handler backgroundHandler) {
        this.context = context;
        this.backgroundHandler = backgroundHandler;
        PackageManager packageManager = context.getPackageManager();
        packageInstaller = packageManager.getPackageInstaller();
        finished = false;
    }

    /**
     * FLAG_MUTABLE lets PackageInstaller add EXTRA_STATUS to the broadcast, and setPackage limits
     * delivery to this app.
     */
    private IntentSender createIntentSender() {
        PendingIntent callback = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(ACTION_PLAY_STORE_UNINSTALL_COMPLETE)
                        .setPackage(context.getPackageName()),
                PendingIntent.FLAG_ONE_SHOT |
                        PendingIntent.FLAG_MUTABLE);
        return callback.getIntentSender();
    }

    private synchronized void uninstallNotPossible() {
        finished = true;
        callback.onFailure(WorkingEnvironmentCallback.Error.PLAY_STORE_UNINSTALL_NOT_POSSIBLE);
    }

    /**
     * Returns early once finished, so the timer and the real broadcast cannot both report success.
     */
    private void uninstallSuccess() {
        if (finished) {
            return;
        }
        finished = true;
        Log.i("dpcsupport", "Successfully uninstalled Play Store updates.");
        context.unregisterReceiver(this);
        callback.onSuccess();
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        // Handling is posted to the background handler, so callback code runs there rather than on
        // the thread that delivers the broadcast.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (intent.getAction().equals(ACTION_PLAY_STORE_UNINSTALL_COMPLETE)) {
                    // A missing extra yields 0, which is PackageInstaller.STATUS_SUCCESS, so the
                    // timer's bare intent takes the success path.
                    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0);
                    switch (status) {
                        case PackageInstaller.STATUS_SUCCESS:
                            uninstallSuccess();
                            break;
                        case PackageInstaller.STATUS_FAILURE_BLOCKED:
                            Log.e("dpcsupport", "Unable to uninstall Play Store as uninstalls are blocked.");
                            // Fallthrough intentional
                        default:
                            // Any other status, such as pending user action, is reported as not
                            // possible.
                            uninstallNotPossible();
                            break;
                    }
                }
            }
        });
    }

    void uninstallPlayStore(WorkingEnvironmentCallback listener) {

        callback = listener;
        // The overload that takes an export flag exists from API 33; RECEIVER_NOT_EXPORTED keeps
        // other apps from delivering this action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, new IntentFilter(ACTION_PLAY_STORE_UNINSTALL_COMPLETE), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, new IntentFilter(ACTION_PLAY_STORE_UNINSTALL_COMPLETE));
        }
        IntentSender statusReceiver = createIntentSender();
        packageInstaller.uninstall("com.android.vending", statusReceiver);

        /* If no result has arrived in time, treat the uninstall as complete. */
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!finished) {
                    Log.i("dpcsupport", "Timeout uninstall Play Store - continuing.");
                    onReceive(context, new Intent(ACTION_PLAY_STORE_UNINSTALL_COMPLETE));
                }
            }
        }, 3 * 1000);
    }
}
