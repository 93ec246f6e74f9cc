/*
 * Obtains a SCEP-issued certificate from the server for a job step and stores it in the local
 * certificate database. On uninstall it removes the matching key pairs from the device and deletes
 * the database rows. installJobStep uses the injected DataTransferController, or builds one from
 * the private key store's client certificate and the stored server address, then repeats the
 * request according to the configured retry count and delay. A SUCCESS status decodes and inserts
 * the certificate, while other statuses or malformed responses record an error result.
 * uninstallJobStep clears database rows only when every key pair removal succeeded.
 */
package com.telledex.dpc.controller.jobStepExecutionController;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Base64;

import com.androidnetworking.common.ANResponse;
import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.GsonUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.common.model.wifi.WiFiConfData;
import com.telledex.dpc.controller.http.DataTransferController;
import com.telledex.dpc.controller.logic.CertificateInstallLogicPrivate;
import com.telledex.dpc.controller.logic.WiFiConfigurationLogic;
import com.telledex.dpc.persistence.databases.CertificateWithPWDatabase;
import com.telledex.dpc.persistence.entities.CertificateWithPW;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.Enums.SCEPRequestStatus;
import com.telledex.dpc.rest.DataTransferObjects.GenericRequestResult;
import com.telledex.dpc.rest.DataTransferObjects.GenericSCEPSettings;
import com.telledex.dpc.rest.DataTransferObjects.JobStepInstanceAndroid;
import com.telledex.dpc.rest.DataTransferObjects.JobstepSCEPConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.SCEPRequestResponse;
import com.telledex.dpc.util.X509Utils;
import com.google.gson.Gson;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import org.tinylog.Logger;

public class ControllerSCEPCertificate extends AbstractProfileInstallController {

    /**
     * Key in the server result's Data map under which the SCEP payload is expected.
     */
    public static final String SCEPResponse = "SCEPResponse";
    /**
     * Defines which JobStep can be installed
     */
    static final Class SUPPORTED_JOBSTEP_CLASS_INSTALL = JobstepSCEPConfiguration.class;
    /**
     * Stays null until the first install unless injected through the protected constructor. Once
     * set, it is reused by later installs on this instance.
     */
    private DataTransferController dtc;

    /**
     * Initializes the controller
     */
    public ControllerSCEPCertificate(Context context) {
        super(context);
    }

    /**
     * Initializes the controller with the given data transfer controller.
     */
    protected ControllerSCEPCertificate(Context context, DataTransferController dtc) {
        super(context);
        this.dtc = dtc;
    }

    @Override
    protected ControllerExecutionResult installJobStep(JobStepInstanceAndroid jobStepInstanceAndroid) {
        Logger.info("installJobStep() called with: jobStep = {}", jobStepInstanceAndroid);
        JobstepSCEPConfiguration jobStep = (JobstepSCEPConfiguration) jobStepInstanceAndroid;
        GenericSCEPSettings scepSettings = jobStep.genericSCEPConfiguration.scepSettings;

        if (dtc == null) {
            // The client certificate authenticates the server connection. Without it the step
            // fails before any request is sent.
            KeyStore.Entry clientCertEntry = new CertificateInstallLogicPrivate(context).loadClientCertEntryFromPrivateKeyStore();
            if (clientCertEntry == null) {
                Logger.error("client certificate is missing");
                return ControllerExecutionResult.failed("client certificate is missing");
            }
            PreferencesUtil preferencesUtil = new PreferencesUtil(context);
            // The server address is read through a supplier each time DataTransferController
            // invokes it, rather than being captured once here.
            dtc = new DataTransferController(() -> preferencesUtil.get("server_address"), clientCertEntry);
        }

        // retryCount is the total number of attempts, with at least one. For example, 3 gives
        // attempts i=0,1,2, while 0 or a negative value gives a single attempt.
        int numTries = scepSettings.retryCount;
        int retryDelay = scepSettings.retryDelay;
        boolean requestSucceeded = false;


        AndroidJobstepResult jsResult = null;
        // At least one request is always made
        for (int i = 0; i == 0 || i < numTries; i++) {
            if (i > 0) {
                try {
                    Logger.info("Retrying to get SCEP certificate. Thread sleeps now for '{}' seconds", retryDelay);
                    // The delay is in seconds and only runs between attempts. For example,
                    // retryDelay 5 sleeps 5000 ms before attempts 2 and onward.
                    Thread.sleep(1000 * retryDelay);
                } catch (InterruptedException e) {
                    // After an interruption the loop goes straight on to the next attempt.
                    Logger.debug(e,
                            "The thread sleep was interrupted while waiting for another retry...");
                }
            }

            // executeForString runs the request synchronously, so this method blocks the calling
            // thread for each attempt and delay.
            ANResponse response = dtc.getSCEPCertificate(jobStep.genericSCEPConfiguration).executeForString();
            GenericRequestResult result = null;
            if (response.isSuccess()) {
                // When the HTTP call fails, result stays null and the invalid-response branch
                // below records the error.
                result = GsonUtil.fromJson((String) response.getResult(), GenericRequestResult.class);
            } else {
                Logger.warn("HTTP request failed. Error code '{}'", response.getError() != null ? response.getError().getErrorCode() : "N/A");
            }

            if (result != null && result.Data != null && result.Data.get(SCEPResponse) != null) {
                Logger.debug("OK: The server returned a SCEP response");
                // The Data value arrives as a generically parsed object. Serializing it back to
                // JSON and parsing it again yields the typed SCEPRequestResponse.
                SCEPRequestResponse scepRequestResponse = GsonUtil.fromJson(
                        new Gson().toJson(result.Data.get(SCEPResponse)),
                        SCEPRequestResponse.class);
                SCEPRequestStatus scepRequestStatus = scepRequestResponse.status;
                Logger.info("Incoming SCEP request state for SCEP entry '{}': {}", jobStep.genericSCEPConfiguration.scepEntryTitle, scepRequestStatus);

                // A null status throws NullPointerException here, because switching on a null enum
                // is not allowed.
                switch (scepRequestStatus) {
                    case SUCCESS:
                        Logger.info("Successful SCEP response");
                        CertificateWithPWDatabase database = CertificateWithPWDatabase.getInstance(context);
                        // Upper-casing with Locale.US gives the same key that uninstallJobStep
                        // computes, whatever the device locale.
                        String scepEntryID = jobStep.genericSCEPConfiguration.scepSettings.scepEntryIdAsString.toUpperCase(Locale.US);
                        // The count is logged before the insert, so it shows rows stored by
                        // earlier runs.
                        Logger.debug("Number of certificates in database with profileEntryID '{}': {}", scepEntryID, database.certificateWithPWDao().getCount(jobStep.profileIdentifier, scepEntryID));
                        byte[] decoded = Base64.decode(scepRequestResponse.certificateBase64, Base64.DEFAULT);
                        // The row is stored with usage "SCEP_CERT". Uninstall removes key pairs
                        // only for "STANDALONE" rows, but its final delete covers every row of
                        // this profile and entry.
                        CertificateWithPW certificate = new CertificateWithPW(jobStep.profileIdentifier, scepEntryID, decoded, scepRequestResponse.certificatePasswd, false, "SCEP_CERT");
                        database.certificateWithPWDao().insert(certificate);
                        Logger.info("Added certificate to database: {}", certificate);
                        requestSucceeded = true;
                        break;
                    case PENDING:
                    case FAILED:
                    default:
                        Logger.warn("SCEP response with error '{}' received", scepRequestStatus);
                        // jsResult is replaced on each failed attempt, so only the last attempt's
                        // error is reported.
                        jsResult = new AndroidJobstepResult();

                        // PENDING and FAILED map to a service error. Any other non-success status
                        // maps to the common error.
                        if (scepRequestStatus == SCEPRequestStatus.FAILED || scepRequestStatus == SCEPRequestStatus.PENDING) {
                            jsResult.ErrorCodeForStep = ErrorCode.SCEPCertificateServiceError;
                        } else {
                            jsResult.ErrorCodeForStep = ErrorCode.SCEPCertificateCommonError;
                        }

                        jsResult.DetailedError = scepRequestResponse.errorMessage;
                }
            } else {
                jsResult = new AndroidJobstepResult();
                jsResult.ErrorCodeForStep = ErrorCode.SCEPCertificateCommonError;
                jsResult.DetailedError = "The server returned an invalid SCEP response";
                Logger.warn("The server returned an invalid SCEP response");
            }

            // No need to retry if the request succeeded
            if (requestSucceeded) {
                break;
            }
        }

        if (!requestSucceeded) {
            Logger.error("Stopped requesting SCEP certificate. The limit of '{}' retries has been reached.", numTries);
        }

        // On success null is passed, so errors recorded by earlier failed attempts are dropped.
        return convertAndSaveResult(requestSucceeded ? null : jsResult, false, true, false);
    }

    @Override
    protected ControllerExecutionResult uninstallJobStep(JobStepInstanceAndroid jobStepInstanceAndroid) {
        JobstepSCEPConfiguration jobStep = (JobstepSCEPConfiguration) jobStepInstanceAndroid;
        String scepEntryID = jobStep.genericSCEPConfiguration.scepSettings.scepEntryIdAsString.toUpperCase(Locale.US);
        String profileIdentifier = jobStep.profileIdentifier;

        final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        final ComponentName mAdminName = DeviceAdminReceiver.getComponentName(context);

        // Only certificates with usage "STANDALONE" are removed from the system
        CertificateWithPWDatabase database = CertificateWithPWDatabase.getInstance(context);
        // Only these rows drive key pair removal. Rows with other usages are left on the device
        // but still deleted from the database further down.
        List<CertificateWithPW> certificateWithPWList = database.certificateWithPWDao().getByProfileIdentifierAndEntryIDAndUsage(profileIdentifier, scepEntryID, "STANDALONE");

        Logger.info("{} SCEP certificate(s) will be removed from the system", certificateWithPWList.size());
        boolean allRemoved = true;

        for (CertificateWithPW certificate : certificateWithPWList) {
            WiFiConfData cert = WiFiConfigurationLogic.parseCertificateData(certificate);
            X509Certificate clientCertificate = cert.getClientCertificate();
            String alias = "";
            // The key pair alias is the certificate's SHA-1 fingerprint, lowercased with
            // Locale.ROOT so it does not depend on the device locale.
            alias = X509Utils.getCertificateSHA1Fingerprint(clientCertificate, alias);
            alias = alias.toLowerCase(Locale.ROOT);
            boolean removed = dpm.removeKeyPair(mAdminName, alias);
            // removeKeyPair runs before the && is evaluated, so removal is still attempted for
            // every certificate after one has failed.
            allRemoved = allRemoved && removed;
        }

        // If the deletion is not successful - then we will return a failed Execution Result
        if (!allRemoved) {
            // Returning here leaves the database rows in place when any removal failed.
            ControllerExecutionResult executionResult = ControllerExecutionResult.failed("Error during removal of SCEP certificate.");
            executionResult.setErrorCode(ErrorCode.SCEPCertificateCommonError);
            return executionResult;
        }

        Logger.debug("{} SCEP certificate(s) will be removed from the DB", database.certificateWithPWDao().getCount(profileIdentifier, scepEntryID));
        // The delete matches on profile and entry ID only, so rows of every usage are removed.
        database.certificateWithPWDao().deleteAllWith(profileIdentifier, scepEntryID);
        return convertAndSaveResult(null, false);
    }
}
