/*
 * Synchronizes device settings from the server over a client-certificate connection; the only
 * setting refreshed here is the Firebase sender ID. doWork first requires a stored client
 * certificate thumbprint, then builds the transfer controller. It collects each sync step's Result
 * and turns any retry among them into a retry of the whole worker. tryRefreshSenderID fetches the
 * sender ID, stores it when it changed, and forces the push token to be deleted so a new one is
 * generated.
 */
package com.telledex.dpc.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.androidnetworking.common.ANResponse;
import com.telledex.dpc.FirebaseMessagingService;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.Strings;
import com.telledex.dpc.controller.http.DataTransferController;
import com.telledex.dpc.controller.logic.CertificateInstallLogicPrivate;
import com.telledex.dpc.main.TelledexDPCApplication;
import com.telledex.dpc.main.ITelledexDPCApplication;

import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.tinylog.Logger;

/**
 * Worker for the synchronization of all device settings.
 * Additionally, this worker is responsible for retrying requests if an error occurred.
 * When no error occurred all worker jobs finish completely.
 */
public class SyncDeviceSettingsWorker extends Worker {
    public static final String SYNC_SETTING_TAG = "SYNC_SETTING_TAG";

    public SyncDeviceSettingsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Only a successful call with HTTP 200 and a non-blank body can yield success; a failed call,
     * another status code or an empty body all return retry. The body is trimmed first, so line
     * breaks at its ends are dropped and only inner ones, as in "123\n456", reject the value. An
     * unchanged ID returns success without touching the push token.
     */
    private Result tryRefreshSenderID(PreferencesUtil preferencesUtil, DataTransferController dataTransferController, ITelledexDPCApplication application) throws IOException {
        ANResponse senderID = dataTransferController.getSenderID(getApplicationContext());
        if (senderID != null && senderID.isSuccess()) {
            Response okHttpResponse = senderID.getOkHttpResponse();
            if(okHttpResponse.code() != 200){
                Logger.error("GetSenderID call failed. Received http status code {}.", okHttpResponse.code());
                return Result.retry();
            }
            final String newSenderID;
            if (okHttpResponse.body() != null) {
                // OkHttp response bodies can be read only once, so the string is kept and the
                // response closed right after.
                newSenderID = okHttpResponse.body().string().trim();
                okHttpResponse.close();
            } else {
                newSenderID = null;
            }

            if (!Strings.isEmptyOrWhitespace(newSenderID)) {
                String oldSenderID = preferencesUtil.get("GOOGLE_SENDER_ID");
                if (oldSenderID.equals(newSenderID)) {
                    Logger.info("The sender ID for the firebase project has not changed since last time, using old sender ID.");
                    return Result.success();
                }
                // check for line breaks
                if (!newSenderID.contains("\n") && !newSenderID.contains("\r")) {
                    Logger.info("The sender ID has changed, using new Sender ID now. Old:{} New:{}",
                            oldSenderID,
                            newSenderID);
                    preferencesUtil.save("GOOGLE_SENDER_ID", newSenderID);
                    // after the new sender id was applied, the old push token has to be unregistered
                    // and a new one with the new sender id needs to be generated
                    Logger.info("Triggering new push token generation with the new sender ID.");
                    FirebaseMessagingService.forcePushTokenDeletionFirebase(preferencesUtil, getApplicationContext(), null);
                    return Result.success();
                }
                Logger.error("Received unusual sender ID, the sender id contains linebreaks. Ignoring sender ID. ");
                return Result.retry();
            }
        }
        Logger.warn("Could not retrieve the current Sender ID for the firebase project from the server.");
        return Result.retry();
    }

    @NonNull
    @Override
    public Result doWork() {
        Logger.info("*** starting SyncDeviceSettings doWork() ***");
        try {
            PreferencesUtil preferencesUtil = new PreferencesUtil(getApplicationContext());
            // With no thumbprint stored, the sync is postponed by retry rather than failed.
            if (preferencesUtil.get("CLIENT_CERT_THUMBPRINT").isEmpty()) {
                Logger.info("Skipping settings sync because no client certificate is available yet.");
                return Result.retry();
            }
            KeyStore.Entry clientCertEntryFromPrivateKeyStore = new CertificateInstallLogicPrivate(getApplicationContext()).loadClientCertEntryFromPrivateKeyStore();
            DataTransferController dataTransferController = new DataTransferController(() -> preferencesUtil.get("server_address"), clientCertEntryFromPrivateKeyStore);
            List<Result> syncResults = new ArrayList<>();

            // An exception from the sender ID step is only logged and adds no Result, so on its
            // own it lets the worker end in success.
            try {
                syncResults.add(tryRefreshSenderID(preferencesUtil, dataTransferController, (TelledexDPCApplication) getApplicationContext()));
            } catch (Exception ex) {
                Logger.warn(ex, "The sender ID could not be refreshed.");
            }

            // contains compares by Result equality, so any retry returned by a step, not only this
            // same instance, triggers a retry of the whole worker.
            if (syncResults.contains(Result.retry())) {
                Logger.warn("At least one setting could not be synced.");
                return Result.retry();
            }
        } catch (Exception e) {
            Logger.warn(e, "Could not finish the settings synchronization. The worker will retry this automatically...");
            return Result.failure();
        }
        Logger.info("*** finished SyncDeviceSettings doWork() ***");
        return Result.success();
    }
}
