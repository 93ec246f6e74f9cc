/*
 * Requests a SafetyNet attestation for a fresh nonce and forwards the signed result, with that
 * nonce in Base64, to a server as a mini inventory. sendSafetyNetRequest starts the asynchronous
 * call. Its success listener stores the JWS result and uploads it through DataTransferController.
 * The failure listener retries after five seconds, up to five times, then uploads null result and
 * nonce. mResult, mNonceBase64 and attempt are shared by these callbacks, so each upload sends
 * whatever the last request left in them.
 */
package com.telledex.dpc.util;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.controller.http.DataTransferController;
import com.telledex.dpc.controller.logic.CertificateInstallLogicPrivate;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.Callable;

import okhttp3.Response;

import org.tinylog.Logger;

public class SafetyNetUtil {
    /**
     * SecureRandom supplies the 24-byte prefix, so a nonce cannot be predicted from the timestamp
     * that follows it.
     */
    private final Random mRandom = new SecureRandom();
    private static final String API_KEY_SAFETY_NET = "YOUR_SAFETYNET_API_KEY";

    private String mResult;
    private String mNonceBase64;
    private Context context;

    /**
     * Counts failed attestations on this instance; the failure listener compares it before
     * incrementing.
     */
    private int attempt = 0;

    public SafetyNetUtil(final Context context) {
        // Keeps the application context, because the listeners and delayed retries use it after
        // this call has returned.
        this.context = context.getApplicationContext();
    }

    public void sendSafetyNetRequest() {
        Logger.info("Sending SafetyNet API request.");
        // Clears any earlier result before the request. A failure path then never forwards an old
        // token.
        mResult = null;
        byte[] nonce = createNonce();
        // The Base64 nonce is kept so the upload can carry exactly the bytes that were attested.
        mNonceBase64 = Base64.encodeToString(nonce, Base64.NO_WRAP);
        SafetyNetClient client = SafetyNet.getClient(context);
        Task<SafetyNetApi.AttestationResponse> task = client
                .attest(nonce, API_KEY_SAFETY_NET);
        // The call returns at once; the result arrives later through one of the two listeners.
        task.addOnSuccessListener(mSuccessListener)
                .addOnFailureListener(mFailureListener);
    }

    public byte[] createNonce() {
        // The millisecond timestamp becomes the tail of the nonce, after the random bytes.
        String data = "bara_dpc: " + System.currentTimeMillis();
        return getRequestNonce(data);
    }

    /**
     * Uses the caller's listeners instead of the fields. No result, nonce, retry or upload is
     * handled here.
     */
    public void attest(byte[] nonce, final @NonNull OnSuccessListener<? super SafetyNetApi.AttestationResponse> onSuccessListener, final @NonNull OnFailureListener onFailureListener) {
        SafetyNetClient client = SafetyNet.getClient(context);
        Task<SafetyNetApi.AttestationResponse> task = client
                .attest(nonce, API_KEY_SAFETY_NET);
        task.addOnSuccessListener(onSuccessListener)
            .addOnFailureListener(onFailureListener);
    }

    // 24 random bytes followed by the given data
    private byte[] getRequestNonce(String data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] nonce = new byte[24];
        mRandom.nextBytes(nonce);
        try {
            bytes.write(nonce);
            bytes.write(data.getBytes());
        } catch (IOException e) {
            return null;
        }

        return bytes.toByteArray();
    }

    private OnSuccessListener<SafetyNetApi.AttestationResponse> mSuccessListener =
            new OnSuccessListener<SafetyNetApi.AttestationResponse>() {

        @Override
        public void onSuccess(SafetyNetApi.AttestationResponse attestationResponse) {
            mResult = attestationResponse.getJwsResult();
            Logger.debug("Success! SafetyNet result received");

            sendResultToServer();
        }
    };

    private OnFailureListener mFailureListener = new OnFailureListener() {

        @Override
        public void onFailure(@NonNull Exception e) {
            mResult = null;
            if (e instanceof ApiException) {
                ApiException apiException = (ApiException) e;

                Logger.error("Error during safety net check: " + CommonStatusCodes.getStatusCodeString(apiException.getStatusCode()) + ": " + apiException.getMessage());
            } else {
                Logger.error("Error during safety net check: " + e.getMessage());
            }

            // Post-increment checks the old value: failures with attempt 0 to 4 retry, so attempt
            // reaches 5 and the sixth failure takes the else branch.
            if (attempt++ < 5) {
                Logger.warn("Retrying SafetyNet Check. Attempt {}", attempt);
                // Play Services task listeners added without an executor run on the main thread,
                // so this Handler posts the retry to the main looper.
                new Handler().postDelayed(() -> {
                    sendSafetyNetRequest();
                }, 5000);
            } else {
                Logger.error("Could not do SafetyNet Check after 5 attempts. Sending empty result now");
                // Both fields are nulled so the server receives neither a token nor a nonce it
                // could pair with one.
                mResult = null;
                mNonceBase64 = null;
                sendResultToServer();
            }
        }
    };

    private void sendResultToServer() {
        final CertificateInstallLogicPrivate certLogic = new CertificateInstallLogicPrivate(context.getApplicationContext());
        // May be null when no client certificate is stored, and it is passed on as is.
        @Nullable KeyStore.Entry clientEntry = certLogic.loadClientCertEntryFromPrivateKeyStore();

        Callable<String> serverAddressProvider;

        // The server address is read from preferences only when the controller calls this
        // provider, not when it is built.
        serverAddressProvider = () -> {
            final PreferencesUtil prefs = new PreferencesUtil(context.getApplicationContext());
            return prefs.get("server_address");
        };

        DataTransferController controller = new DataTransferController(serverAddressProvider, clientEntry);
        // The response listener only logs the outcome; a failed upload is not retried.
        controller.transferMiniInventoryAsync(context, mResult, mNonceBase64, new OkHttpResponseListener() {
            @Override
            public void onResponse(Response response) {
                if (response.isSuccessful()) {
                    Logger.debug("Successfully transferred mini inventory to Server.");
                } else {
                    Logger.error("Mini inventory failed. Code: " + response.code());
                }
            }

            @Override
            public void onError(ANError anError) {
                Logger.error("Mini inventory failed with error {}: {}", anError.getErrorCode(), anError.getMessage());
                Logger.debug(anError);
            }
        });
    }

}
