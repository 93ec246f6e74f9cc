/*
 * Retrieves a reset-password token from the server and registers it with DevicePolicyManager. Each
 * run checks, in order, that enrollment succeeded, that a server version is stored, and that a
 * client certificate thumbprint exists, and returns retry at the first one that fails. On Android
 * O and later, when no token is active, it loads the client certificate entry, requests the token
 * through DataTransferController, Base64-decodes it and sets it. Success is returned when the
 * token was set, when one is already active, or when the OS is below O. A failed request, a failed
 * set, or any exception leads to retry.
 */
package com.telledex.dpc.workers;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.androidnetworking.common.ANResponse;
import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.controller.http.DataTransferController;
import com.telledex.dpc.controller.logic.CertificateInstallLogicPrivate;

import java.security.KeyStore;
import java.util.Base64;

import org.tinylog.Logger;

public class GetResetPasswordTokenWorker extends Worker {

    /**
     * The constructor's context, kept for the SecurityException branch.
     */
    private final Context mContext;
    private final PreferencesUtil mPrefsUtil;

    public GetResetPasswordTokenWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
        mPrefsUtil = new PreferencesUtil(mContext);
    }

    @NonNull
    @Override
    public Result doWork() {
        Logger.info("*** starting GetResetPasswordToken doWork() ***");

        // Enrollment is checked first, so an unenrolled device retries before any other preference
        // is read.
        if (!mPrefsUtil.getBoolean("enrollment_successful")) {
            Logger.info("The device isn't enrolled yet -> waiting for enrollment until reset password token can be retrieved.");
            return Result.retry();
        } else if (mPrefsUtil.get("server_version") == null || mPrefsUtil.get("server_version").isEmpty()) {
            Logger.info("The server is below 19R1 or no job has been executed yet. We can't retrieve the reset password token.");
            return Result.retry();
        } else {
            try {
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                PreferencesUtil prefsUtil = new PreferencesUtil(getApplicationContext());

                // client cert is needed
                if (prefsUtil.get("CLIENT_CERT_THUMBPRINT").isEmpty()) {
                    Logger.info("Skipping GetResetPasswordToken because no client certificate is available yet.");
                    return Result.retry();
                }

                // The SDK check comes first, so isResetPasswordTokenActive, added in API 26, is
                // never called on older devices; those fall through to success.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !devicePolicyManager.isResetPasswordTokenActive(DeviceAdminReceiver.getComponentName(getApplicationContext()))) {
                    CertificateInstallLogicPrivate certificateInstallLogicPrivate = new CertificateInstallLogicPrivate(getApplicationContext());
                    KeyStore.Entry clientCertAndPrivKey = certificateInstallLogicPrivate.loadClientCertEntryFromPrivateKeyStore();
                    // The server address is supplied through a lambda, which reads the preference
                    // each time it is called.
                    DataTransferController dataTransferController = new DataTransferController(() -> prefsUtil.get("server_address"), clientCertAndPrivKey);
                    ANResponse<String> responseStr = dataTransferController.getResetPasswordTokenRequest().executeForString();
                    if (responseStr.isSuccess()) {
                        String token = responseStr.getResult();
                        Logger.info("Successfully retrieved the new reset password token!");
                        // A malformed Base64 response throws IllegalArgumentException, which the
                        // generic catch turns into retry.
                        if (devicePolicyManager.setResetPasswordToken(DeviceAdminReceiver.getComponentName(getApplicationContext()), Base64.getDecoder().decode(token))) {
                            Logger.info("Successfully set the reset password token!");
                            // A token can be set but not yet active. The run still reports
                            // success.
                            if (!devicePolicyManager.isResetPasswordTokenActive(DeviceAdminReceiver.getComponentName(getApplicationContext())))
                                Logger.info("... but the user needs to enter his credentials once before it gets activated.");
                            return Result.success();
                        } else {
                            Logger.info("Wasnt successful when trying to set the reset password token!");
                            return Result.retry();
                        }
                    } else {
                        Logger.info(  "Wasnt successful when trying to retrieve the reset " +
                                      "password token!");
                        return Result.retry();
                    }
                }
                return Result.success();
            } catch (SecurityException e) {
                Logger.warn("SecurityException: " + e.getMessage());
                if (ProvisioningStateUtil.isManagedByTelledexDPC(mContext))
                    Logger.warn("setResetPasswordToken() does not work if admin was set via 'dpm set-device-owner'.");
                else Logger.error("Device or work profile is not managed.");
            } catch (Exception e) {
                Logger.warn(e, "Could not retrieve reset password token, retry will " +
                               "be rescheduled automatically.");
            } finally {
                // Runs on every exit path, including the success returns inside the try.
                Logger.info("*** finished GetResetPasswordToken doWork() ***");
            }
            // Reached only after one of the two catch blocks.
            return Result.retry();
        }
    }
}
