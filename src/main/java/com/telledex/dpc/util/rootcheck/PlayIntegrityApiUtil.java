/*
 * Requests a Play Integrity token with a fresh random nonce and reports the outcome to the
 * caller's listener, retrying failed requests on the main looper.
 * requestRootCheckWithCustomListener stores the listener, clears the old token, builds the nonce
 * and attaches the failure and success listeners. The failure listener re-enters that same method
 * after 5 seconds until three retries are used up. The listener finally receives rootCheckResult,
 * with a token on success and with token and nonce null after the last failure.
 */
package com.telledex.dpc.util.rootcheck;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import org.tinylog.Logger;

class PlayIntegrityApiUtil extends AbstractRootCheckBase {
    /**
     * Only the application context is kept, so the delayed retries do not hold on to the caller's
     * context.
     */
    public PlayIntegrityApiUtil(Context context) {
        rootCheckResult.usedApiType = RootCheckApis.PlayIntegrity;
        this.context = context.getApplicationContext();
    }

    /**
     * Creates a random nonce used for the request and stores it in the result.
     * @return Base64 encoded nonce
     */
    private String createNonce() {
        // 128 random bytes encode to 172 Base64 characters: 42 full 3-byte groups give 168, and
        // the remaining 2 bytes give 4 more, the last of them a padding '='.
        byte[] nonce = new byte[128];
        mRandom.nextBytes(nonce);
        // URL_SAFE and NO_WRAP, so the nonce has no line breaks and uses - and _ instead of + and
        // /.
        String nonceB64 = Base64.encodeToString(nonce, Base64.URL_SAFE | Base64.NO_WRAP);
        // The caller assigns the returned value to the same field again, so both hold the same
        // string.
        rootCheckResult.nonceBase64 = nonceB64;
        return nonceB64;
    }

    OnFailureListener getDefaultOnFailureListenerForGoogleApiRetries() {
        return e -> {

            // Cleared first so that a token from an earlier attempt never survives a failed one.
            rootCheckResult.tokenResultFromGoogle = null;

            String errorDescription;

            if (e instanceof ApiException) {
                // An error occurred while communicating with the service.
                ApiException apiException = (ApiException) e;

                errorDescription = "Error during play integrity check: " +  CommonStatusCodes.getStatusCodeString(apiException.getStatusCode()) + ": " + apiException.getMessage();
                Logger.error(errorDescription);
                rootCheckResult.lastOccurredError = new RootCheckErrorResult(rootCheckResult.usedApiType, errorDescription);
            } else {
                // A different, unknown error occurred.
                errorDescription = "Error during play integrity check: " +  e.getMessage();
                Logger.error(errorDescription);
                rootCheckResult.lastOccurredError = new RootCheckErrorResult(rootCheckResult.usedApiType, errorDescription);
            }

            rootCheckResult.rootCheckApiErrorsOccurred = true;

            // Post-increment makes previousAttempt the count before this failure: counts 0, 1 and
            // 2 schedule retries 1 to 3, and the fourth failure (count 3) ends the check.
            int previousAttempt = attempt++;

            if (previousAttempt < 3) {
                Logger.warn("Retrying play integrity Check. Attempt {}", attempt);
                // The retry is posted to the main looper 5000 ms later and re-requests with the
                // stored listener, which builds a new nonce each time.
                Handler retryTimeOutHandler = new android.os.Handler(Looper.getMainLooper());

                retryTimeOutHandler.postDelayed(() -> {
                    requestRootCheckWithCustomListener(rootCheckFinishedListener);
                }, 5000);
            } else {
                Logger.error("Could not complete play integrity check after 3 retry attempts. Returning empty result now.");
                // Both are cleared, so the listener and a later send get an empty result rather
                // than the last attempt's nonce without a token.
                rootCheckResult.tokenResultFromGoogle = null;
                rootCheckResult.nonceBase64 = null;
                rootCheckFinishedListener.onSuccess(rootCheckResult);
            }

        };
    }

    OnSuccessListener getDefaultOnSuccessListener() {
        return result -> {
            IntegrityTokenResponse integrityTokenResponse = (IntegrityTokenResponse)result;

            // A null response still finishes the check: the token stays null from the start of the
            // request and an error is recorded instead.
            if (integrityTokenResponse != null) {
                Logger.info("Success! play integrity result received");
                rootCheckResult.tokenResultFromGoogle = integrityTokenResponse.token();
            } else {
                Logger.error("Error! play integrity result contains no token!");
                rootCheckResult.lastOccurredError = new RootCheckErrorResult(rootCheckResult.usedApiType, "The google api returned a HTTP-OK result but no attestation response token.");
            }

            rootCheckFinishedListener.onSuccess(rootCheckResult);
        };
    }

    @Override
    void requestRootCheckWithCustomListener(OnSuccessListener rootCheckFinishedListener) {

        this.rootCheckFinishedListener = rootCheckFinishedListener;
        Logger.info("Sending Play Integrity API request to google.");

        // Cleared before every attempt, including retries, so a stale token cannot be reported.
        rootCheckResult.tokenResultFromGoogle = null;

        // Create an instance of a manager.
        IntegrityManager integrityManager = IntegrityManagerFactory.create(context.getApplicationContext());

        rootCheckResult.nonceBase64 = createNonce();

        Task<IntegrityTokenResponse> integrityTokenResponse =
                // Request the integrity token by providing a nonce.
                integrityManager.requestIntegrityToken(
                        IntegrityTokenRequest.builder()
                                .setNonce(rootCheckResult.nonceBase64)
                                .build());

        // Task failed if ran into an exception during execution.
        integrityTokenResponse.addOnFailureListener(getDefaultOnFailureListenerForGoogleApiRetries());

        integrityTokenResponse.addOnSuccessListener(getDefaultOnSuccessListener());
    }
}
