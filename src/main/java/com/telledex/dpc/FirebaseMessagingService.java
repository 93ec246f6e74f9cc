package com.telledex.dpc;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

import com.telledex.dpc.common.Callback;
import com.telledex.dpc.common.IPreferencesUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.Strings;
import com.telledex.dpc.main.TelledexDPCApplication;
import com.telledex.dpc.workers.PushTokenTransferWorker;
import com.telledex.dpc.wrapper.WorkManagerWrapper;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

/**
 * Push through Firebase Cloud Messaging: Firebase is set up at run time with the sender id the
 * server gives (pref GOOGLE_SENDER_ID), the push token goes to the server through
 * PushTokenTransferWorker, and a push message makes the app poll for a job at once.
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Sets up the default FirebaseApp for the saved sender id; an app set up for another sender id
     * is replaced.
     */
    public static synchronized void initializeFirebase(IPreferencesUtil prefsUtil, Context context) {
        String senderId = prefsUtil.get("GOOGLE_SENDER_ID");
        // There is only one default FirebaseApp. If it already uses the saved sender id, it and
        // its token are kept.
        if (!FirebaseApp.getApps(context).isEmpty()) {
            if (senderId.equals(FirebaseApp.getInstance().getOptions().getGcmSenderId())) {
                return;
            }
            // The default app must be deleted first, because initializeApp fails while a default
            // app exists.
            FirebaseApp.getInstance().delete();
        }
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder().setGcmSenderId(senderId).build());
        Logger.info("Firebase initialized with sender ID {}", senderId);
    }

    /** Makes Firebase create the push token now. Blocks, so it must not run on the main thread. */
    public static void TriggerTokenGenerationAsyncTask() {
        try {
            // Waits at most 30 seconds. Failures are only logged; a token made later still reaches
            // onNewToken.
            Tasks.await(com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken(), 30, TimeUnit.SECONDS);
        } catch (Exception e) {
            Logger.warn(e, "Could not generate the push token.");
        }
    }

    /** Sends the current push token to the server; a transfer already waiting or running is kept. */
    public static void startTransferPushWorker(Context context) {
        WorkManagerWrapper workManagerWrapper = new WorkManagerWrapper(context);
        if (workManagerWrapper.isInitialized()) {
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PushTokenTransferWorker.class)
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build();
            // With KEEP, repeated triggers do not stack transfers.
            workManagerWrapper.beginUniqueWork("UNIQUE_PUSH_TOKEN_TRANSFER", ExistingWorkPolicy.KEEP, request).enqueue();
        }
    }

    /**
     * Deletes the push token, so that Firebase makes a new one for the sender id saved now, which is
     * then sent to the server. Blocks, so it must not run on the main thread.
     */
    public static void forcePushTokenDeletionFirebase(IPreferencesUtil prefsUtil, Context context, Callback callback) {
        try {
            if (!FirebaseApp.getApps(context).isEmpty()) {
                // Without an initialized FirebaseApp, FirebaseMessaging.getInstance can't be used,
                // so nothing is deleted.
                Tasks.await(com.google.firebase.messaging.FirebaseMessaging.getInstance().deleteToken(), 30, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            Logger.error(e, "Could not delete the push token.");
        }
        // Token and transmitted flag are reset even when the deletion failed or timed out.
        prefsUtil.removePreference("PUSH_TOKEN");
        prefsUtil.saveBoolean("PUSH_TOKEN_TRANSMITTED", false);
        // Without a sender id (enrollment reset) no new token is made.
        if (!Strings.isEmptyOrWhitespace(prefsUtil.get("GOOGLE_SENDER_ID"))) {
            initializeFirebase(prefsUtil, context);
            startTransferPushWorker(context);
        }
        // The callback runs in every case, after any new transfer has been scheduled.
        if (callback != null) {
            callback.doStuff();
        }
    }

    /** forcePushTokenDeletionFirebase on a background thread; the callback runs there when done. */
    public static void forcePushTokenDeletionFirebaseAsync(IPreferencesUtil prefsUtil, Context context, Callback callback) throws IOException {
        // Each call creates its own single-thread executor.
        Executors.newSingleThreadExecutor().execute(() -> forcePushTokenDeletionFirebase(prefsUtil, context, callback));
    }

    /** Deletes the push token, so that the server can no longer reach the wiped device. Blocks. */
    public static void unregisterPushTokenBeforeWipe() throws Exception {
        // Waits up to 30 seconds. A failure or timeout is thrown to the caller.
        Tasks.await(com.google.firebase.messaging.FirebaseMessaging.getInstance().deleteToken(), 30, TimeUnit.SECONDS);
        Logger.info("Push token deleted before wipe.");
    }

    @Override
    public void onNewToken(String token) {
        Logger.info("New push token received, sending it to the server.");
        // Marked as not sent before the worker starts, so the new token is transferred.
        new PreferencesUtil(getApplicationContext()).saveBoolean("PUSH_TOKEN_TRANSMITTED", false);
        startTransferPushWorker(getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The payload is only logged. Any push message starts an immediate job poll.
        Logger.info("Push message received: {}", message.getData());
        ((TelledexDPCApplication) getApplication()).TriggerInstantGetJobPolling();
    }
}
