/*
 * Holds the shared state of one root check: a result container that subclasses fill with the token
 * from a Google attestation API and the nonce used for it, a retry counter, a SecureRandom for
 * nonces and the listener to call when the check ends. RootCheckResult then sends that token,
 * nonce and API type to the server, either asynchronously through a cached RxJava Single or
 * blocking on the calling thread. Both send paths set verificationFailedResponseFromServer and
 * lastOccurredError when the server's reply data contains the key RootCheckVerificationFailed. The
 * send methods read tokenResultFromGoogle and nonceBase64, so they only carry data after a
 * subclass request has finished.
 */
package com.telledex.dpc.util.rootcheck;

import android.content.Context;

import com.androidnetworking.error.ANError;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.controller.http.DataTransferController;
import com.telledex.dpc.controller.logic.CertificateInstallLogicPrivate;
import com.telledex.dpc.rest.DataTransferObjects.GenericRequestResult;
import com.telledex.dpc.rest.DataTransferObjects.GenericStreamTransferBase;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.Callable;

import org.tinylog.Logger;

/**
 * Abstract base class used by root-check requesters
 */
public abstract class AbstractRootCheckBase {
    /**
     * Stored by each subclass request so that delayed retries and the Google task callbacks report
     * to the same listener; it is raw-typed and receives rootCheckResult.
     */
    protected OnSuccessListener rootCheckFinishedListener;
    protected Context context;
    /**
     * Counts failed Google API calls on this instance and is never reset here, so once three
     * retries have been made for this object, later failures end the check at once.
     */
    protected int attempt = 0;
    /**
     * Source of the random bytes that both subclasses put into their nonces.
     */
    protected final Random mRandom = new SecureRandom();
    /**
     * One container per instance, reused across retries, so errors from earlier attempts stay in
     * lastOccurredError and rootCheckApiErrorsOccurred even if a later attempt succeeds.
     */
    public RootCheckResult rootCheckResult = new RootCheckResult();

    /**
     * Returns null before any request and after all retries have failed, since the subclasses
     * clear nonceBase64 in that case.
     */
    public String getRequestNonce()
    {
        return rootCheckResult.nonceBase64;
    }

    public String getTokenResult()
    {
        return rootCheckResult.tokenResultFromGoogle;
    }

    /**
     * Starts one attestation request and stores the listener; subclasses call it again themselves
     * for each retry.
     */
    abstract void requestRootCheckWithCustomListener(OnSuccessListener rootCheckFinishedListener);

    /**
     * Container class with the root check results and the last error that occurred.
     */
    public static class RootCheckResult
    {
        public RootCheckResult()
        {
            // The API type stays Unknown until a subclass constructor sets it, and the error
            // starts as a non-null empty result, so callers can read lastOccurredError without a
            // null check.
            usedApiType = RootCheckApis.Unknown;
            lastOccurredError = new RootCheckErrorResult();
            rootCheckApiErrorsOccurred = false;
            verificationFailedResponseFromServer = false;
        }

        public RootCheckApis usedApiType;
        public String tokenResultFromGoogle;
        public String nonceBase64;
        /**
         * Set to true by the subclass failure listeners on any failed attempt and never cleared
         * afterwards.
         */
        public boolean rootCheckApiErrorsOccurred;

        public RootCheckErrorResult lastOccurredError;

        /**
         * Set only by the two send methods, when the server's reply data contains
         * RootCheckVerificationFailed.
         */
        public boolean verificationFailedResponseFromServer;

        /**
         * Sends the root check results (Jws token) asynchronously to the dpc service server.
         * @param context Context to get the data objects used to request the server
         * @return Subscribable Observable of this request if successful, null otherwise.
         */
        public Observable<String> sendResultToServerAsync(Context context)
        {
            Callable<String> serverAddressGetter = () -> new PreferencesUtil(context.getApplicationContext()).get("server_address");
            // The client certificate entry is loaded before any network work; without it neither
            // send method contacts the server.
            KeyStore.Entry clientCertEntry = new CertificateInstallLogicPrivate(context.getApplicationContext()).loadClientCertEntryFromPrivateKeyStore();

            if (clientCertEntry == null) {
                Logger.error("Client certificate could no be loaded. Cannot send mini inventory to server.");
                return null;
            }

            DataTransferController dataTransferController = new DataTransferController(serverAddressGetter, clientCertEntry);
            // The Single is raw-typed, so the subscriber below casts each result to String.
            Single miniInventoryRequest = dataTransferController.transferMiniInventoryAsync(context, tokenResultFromGoogle, nonceBase64, usedApiType);

            if (miniInventoryRequest != null) {
                // cache(): one request for this subscription and the caller's
                miniInventoryRequest = miniInventoryRequest.cache();
                // Subscribing here starts the request at once; the caller's later subscription to
                // the returned Observable gets the same cached result instead of a second request.
                miniInventoryRequest.subscribe(
                        result ->   {
                            final String resultStringValue = (String)result;
                            Logger.info("Successfully transferred mini inventory to Server and processing the result now.");

                            if (resultStringValue != null) {
                                // The JSON reply is parsed as GenericRequestResult and read
                                // through its base type, whose Data map carries the server's
                                // flags.
                                GenericStreamTransferBase resultObject = new Gson().fromJson(resultStringValue, GenericRequestResult.class);

                                //Extract possible information about root-check-verification failed remotely / by the server.
                                if (resultObject.Data != null && resultObject.Data.containsKey("RootCheckVerificationFailed")) {
                                    Logger.warn("The server notified that the verification of the root-check did fail.");

                                    // Inside this branch containsKey is already true, so info is
                                    // always the string "true".
                                    String info = Boolean.valueOf(resultObject.Data.containsKey("RootCheckVerificationFailed")).toString();
                                    lastOccurredError = new RootCheckErrorResult(usedApiType, info);
                                    verificationFailedResponseFromServer = true;
                                }
                            }
                        },
                        throwable -> {
                            // Errors are only logged here; the caller sees them through its own
                            // subscription to the returned Observable.
                            if (throwable instanceof ANError) {
                                ANError i = (ANError)throwable;
                                Logger.error("Mini inventory failed with error {}: {}", i.getErrorCode(), i.getMessage());
                                Logger.debug((i));
                            } else {
                                Logger.error((Throwable) throwable);
                            }
                        });

                // Null is returned both when the certificate is missing and when the controller
                // gives no Single, so callers must check before subscribing.
                return miniInventoryRequest.toObservable();
            }

            return null;
        }

        /**
         * Sends the result of the root check request to the dpc server blocking and sets [verificationFailedResponseFromServer] if the remote
         * companyportal instance failed the verification of the google results.
         * @param context Context used to load necessary data objects and add it to the request.
         * @return true, if the server returned a result, false otherwise.
         */
        public boolean sendResultToServerBlocking(Context context)
        {
            //Create Server Address getter
            Callable<String> serverAddressGetter = () -> new PreferencesUtil(context.getApplicationContext()).get("server_address");
            // Same certificate check as the async path, but here a missing certificate maps to
            // false instead of null.
            KeyStore.Entry clientCertEntry = new CertificateInstallLogicPrivate(context.getApplicationContext()).loadClientCertEntryFromPrivateKeyStore();
            if (clientCertEntry == null) {
                Logger.error("Client certificate could no be loaded. Cannot send mini inventory to server.");
                return false;
            }

            DataTransferController dataTransferController = new DataTransferController(serverAddressGetter, clientCertEntry);
            GenericStreamTransferBase resultObject;
            String resultString;

            try {
                // Blocks the calling thread until the controller returns; a null reply is treated
                // as failure below.
                resultString = dataTransferController.transferMiniInventoryBlocking(context, tokenResultFromGoogle, nonceBase64, usedApiType);

                if (resultString != null) {
                    Logger.info("Successfully transferred mini inventory to Server and processing the result now.");
                    resultObject = new Gson().fromJson(resultString, GenericRequestResult.class);

                    //Extract possible information about root-check-verification failed remotely / by the server.
                    if (resultObject.Data != null && resultObject.Data.containsKey("RootCheckVerificationFailed")) {
                        Logger.warn("The server notified that the verification of the root-check did fail.");

                        String info = Boolean.valueOf(resultObject.Data.containsKey("RootCheckVerificationFailed")).toString();
                        lastOccurredError = new RootCheckErrorResult(usedApiType, info);
                        verificationFailedResponseFromServer = true;
                    }
                    // True only means the server answered; the verification outcome is in
                    // verificationFailedResponseFromServer.
                    return true;
                } else {
                    return false;
                }
            } catch(Throwable e) {
                // Any throwable, including a failure to parse the reply, is logged and turned into
                // false, so callers cannot tell transport failures from bad replies.
                Logger.error( (e));
                return false;
            }
        }
    }
}
