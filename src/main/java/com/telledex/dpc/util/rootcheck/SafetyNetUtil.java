/*
 * Runs a SafetyNet attestation with a nonce made of random bytes plus a timestamp text, and
 * reports the JWS result to the caller's listener. requestRootCheckWithCustomListener stores the
 * listener, builds the nonce, saves its Base64 form in rootCheckResult and starts the attest task.
 * The failure listener retries that method after 5 seconds for up to three retries and then
 * delivers an empty result, while the success listener stores the JWS token and delivers.
 */
package com.telledex.dpc.util.rootcheck;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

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

import org.tinylog.Logger;

class SafetyNetUtil extends AbstractRootCheckBase {
    /**
     * Only the application context is kept, and the result's API type is set to SafetyNet before
     * any request.
     */
    public SafetyNetUtil(Context context) {
        rootCheckResult.usedApiType = RootCheckApis.SafetyNet;
        this.context = context.getApplicationContext();
    }

    private byte[] createNonce() {
        // The nonce consists of random bytes followed by a timestamp string.
        String requestTime = "bara_dpc: " + System.currentTimeMillis();
        return getRequestNonce(requestTime);
    }

    /**
     * An overload that takes the suffix text; it is separate from the base class's no-argument
     * getRequestNonce, which returns the stored Base64 nonce.
     */
    private byte[] getRequestNonce(String data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The nonce is 24 random bytes followed by the text's bytes; with a 13-digit millisecond
        // value the suffix is 10 + 13 = 23 bytes, giving 47 bytes in all.
        byte[] nonce = new byte[24];
        mRandom.nextBytes(nonce);
        try {
            bytes.write(nonce);
            bytes.write(data.getBytes());
        } catch (java.io.IOException e) {
            // ByteArrayOutputStream does not fail on write; the catch is needed only because
            // write(byte[]) declares IOException.
            return null;
        }
        return bytes.toByteArray();
    }

    OnFailureListener getDefaultOnFailureListenerForGoogleApiRetries() {
        return e -> {
            Logger.debug("SafetyNet request to google has run on an error. Error handling in on failure listener running now.");

            // Cleared first so that a token from an earlier attempt never survives a failed one.
            rootCheckResult.tokenResultFromGoogle = null;

            String errorDescription;

            if (e instanceof ApiException) {
                // An error occurred while communicating with the service.
                ApiException apiException = (ApiException) e;

                errorDescription = "Error during safety net check: " +  CommonStatusCodes.getStatusCodeString(apiException.getStatusCode()) + ": " + apiException.getMessage();
                Logger.warn(errorDescription);
                rootCheckResult.lastOccurredError = new com.telledex.dpc.util.rootcheck.RootCheckErrorResult(rootCheckResult.usedApiType, errorDescription);
            } else {
                // A different, unknown error occurred.
                errorDescription = "Error during safety net check: " +  e.getMessage();
                Logger.warn(errorDescription);
                rootCheckResult.lastOccurredError = new com.telledex.dpc.util.rootcheck.RootCheckErrorResult(rootCheckResult.usedApiType, errorDescription);
            }

            rootCheckResult.rootCheckApiErrorsOccurred = true;

            // Post-increment makes previousAttempt the count before this failure: counts 0, 1 and
            // 2 schedule retries 1 to 3, and the fourth failure ends the check.
            int previousAttempt = attempt++;

            /*
            * Retry up to 3 times with a delay of 5 seconds on the main looper.
            */
            if (previousAttempt < 3) {
                Logger.warn("Retrying SafetyNet Check. Attempt {}", attempt);
                Handler retryTimeOutHandler = new android.os.Handler(Looper.getMainLooper());

                // Each retry calls the request method again, which builds a new nonce and stores
                // the same listener again.
                retryTimeOutHandler.postDelayed(() -> requestRootCheckWithCustomListener(rootCheckFinishedListener), 5000);
            } else {
                Logger.error("Could not do SafetyNet Check after 3 retry attempts. Sending empty result now. The server will decide if the failed root check will result in an error or not. (Based on the compliance check status of the endpoint)");
                rootCheckResult.tokenResultFromGoogle = null;
                // Cleared together with the token, so the delivered result carries neither.
                rootCheckResult.nonceBase64 = null;
                rootCheckFinishedListener.onSuccess(rootCheckResult);
            }

        };
    }

    OnSuccessListener getDefaultOnSuccessListener() {
        return result -> {
            // Indicates communication with the service was successful.
            SafetyNetApi.AttestationResponse attestationResponse = (SafetyNetApi.AttestationResponse)result;

            // Get the result of the SafetyNet attestation response.
            rootCheckResult.tokenResultFromGoogle = attestationResponse.getJwsResult();
            Logger.info("Success! SafetyNet result received");
            // lastOccurredError and rootCheckApiErrorsOccurred from earlier failed attempts are
            // left unchanged when a retry succeeds.
            rootCheckFinishedListener.onSuccess(rootCheckResult);
        };
    }

    @Override
    void requestRootCheckWithCustomListener(OnSuccessListener rootCheckFinishedListener) {
        this.rootCheckFinishedListener = rootCheckFinishedListener;
        Logger.info("Sending SafetyNet API request to google.");

        // The raw bytes go to attest, while the Base64 copy stored below is what the send methods
        // pass on to the server.
        byte[] nonce = createNonce();
        // NO_WRAP only, so this nonce uses standard Base64 with + and / unlike the Play Integrity
        // one.
        rootCheckResult.nonceBase64 = Base64.encodeToString(nonce, Base64.NO_WRAP);

        // Start Google Play SafetyNet API Call of this userEndpoint device
        SafetyNetClient sfnClient = SafetyNet.getClient(context);
        Task<SafetyNetApi.AttestationResponse> task = sfnClient.attest(nonce, "YOUR_SAFETYNET_API_KEY");
        // Both listeners are attached to the same task, so exactly one of them runs for each
        // attempt.
        task.addOnSuccessListener(getDefaultOnSuccessListener()).
                addOnFailureListener(getDefaultOnFailureListenerForGoogleApiRetries());
    }
}
