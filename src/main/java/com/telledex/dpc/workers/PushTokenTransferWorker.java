package com.telledex.dpc.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.androidnetworking.common.ANResponse;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.Strings;
import com.telledex.dpc.controller.http.DataTransferController;
import com.telledex.dpc.controller.logic.CertificateInstallLogicPrivate;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.tinylog.Logger;

/**
 * Performs the transmission of current push token to the server (The server needs a valid push token to send notifications to the Agent)
 */
public class PushTokenTransferWorker extends Worker {

    public PushTokenTransferWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            Logger.info("*** starting PushTokenTransferWorker doWork() ***");

            PreferencesUtil prefsUtil = new PreferencesUtil(getApplicationContext());

            // the transfer needs the client certificate, so wait until one is installed
            String clientCertThumbprint = prefsUtil.get("CLIENT_CERT_THUMBPRINT");
            // Without a client certificate the transfer cannot authenticate, so it retries until
            // one exists rather than failing.
            if (clientCertThumbprint.isEmpty()) {
                Logger.info("Skipping pushToken transfer because no client certificate is available yet.");
                return Result.retry();
            }
            CertificateInstallLogicPrivate certLogic = new CertificateInstallLogicPrivate(getApplicationContext());
            KeyStore.Entry clientCert = certLogic.loadClientCertEntryFromPrivateKeyStore();

            DataTransferController dataCtrl = new DataTransferController(
                    () -> prefsUtil.get("server_address"),
                    clientCert
            );

            String pushToken = "";
            try {
                // obtain currently registered firebase push token via FirebaseMessaging
                List<FirebaseApp> apps = FirebaseApp.getApps(getApplicationContext());
                // FirebaseMessaging.getInstance() needs an initialized default app, so an empty
                // list retries instead of throwing.
                if (apps.isEmpty()) {
                    Logger.info("Firebase not initialized yet. stopping push token transfer for now.");
                    return Result.retry();
                }
                Task<String> token = FirebaseMessaging.getInstance().getToken();
                // Blocks the worker thread for up to 30 seconds. A timeout throws and is handled
                // by the catch below.
                Tasks.await(token, 30, TimeUnit.SECONDS);
                if (token.isSuccessful()) {
                    pushToken = token.getResult();
                } else {
                    Logger.warn("Firebase instanceId not yet available.");
                }
            } catch (Exception e) {
                Logger.warn("Error while getting the push token from firebase: " + e.getMessage());
                // An invalid sender id cannot succeed on retry, so this is the only path that ends
                // the worker with failure.
                if (isCauseInvalidSenderID(e)) {
                    Logger.error("Stopping the push token transfer worker, because the sender id is invalid.");
                    return Result.failure();
                }
            }

            // An empty token, whether from a failed task or from a caught exception, leads to a
            // retry.
            if (Strings.isEmptyOrWhitespace(pushToken)) {
                Logger.info("Push token is not available for transmission jet, retrying later...");
                return Result.retry();
            } else {
                // store the new push token before transferring it
                prefsUtil.save("PUSH_TOKEN", pushToken);
            }

            ANResponse response = dataCtrl.transferPushToken(getApplicationContext(), pushToken);
            Response okHttpResponse = response.getOkHttpResponse();
            // Only HTTP 200 counts; another 2xx code is retried. Only the success path closes the
            // response here.
            if (response.isSuccess() && okHttpResponse != null && okHttpResponse.code() == 200) {
                response.getOkHttpResponse().close();
                Logger.info("Successfully transferred the new push token [{}] to the server! ", pushToken);
                prefsUtil.saveBoolean("PUSH_TOKEN_TRANSMITTED", true);
            } else {
                // transfer failed, try again later
                return Result.retry();
            }
        } catch (Exception e) {
            Logger.warn(e, "Could not transfer new push token, retry will be rescheduled automatically.");
            return Result.retry();
        } finally {
            Logger.info("*** finished PushTokenTransferWorker doWork() ***");
        }
        // Reached only after a transfer marked successful.
        return Result.success();
    }

    /**
     * Checks if an exception caught while getting the firebase push token was caused by an invalid sender id.
     *
     * @param e The exception caught while awaiting the push token task. Can be any exception.
     * @return True if the cause of the exception is related to an invalid sender id used for firebase cloud messaging. False otherwise.
     */
    public static boolean isCauseInvalidSenderID(Exception e) {
        // The INVALID_SENDER text is expected on the IOException cause wrapped by Tasks.await;
        // other exception shapes return false.
        if ((e instanceof ExecutionException) && (e.getCause() instanceof IOException)) {
            return e.getCause().getMessage() != null && e.getCause().getMessage().contains("INVALID_SENDER");
        }
        return false;
    }
}
