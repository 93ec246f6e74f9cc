/*
 * Installs certificates from the local certificate database into the device's user store through
 * the device policy manager. installStandaloneCertificates selects rows with usage UNKNOWN that
 * are not yet used. It sends CA_CERT rows to installCA and SCEP_CERT rows to installSCEP, then
 * either marks each row STANDALONE and used or deletes it on failure. The overall result is
 * success unless some certificate failed, in which case it is the result of the last failure.
 */
package com.telledex.dpc.controller.logic;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.R;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.common.model.wifi.WiFiConfData;
import com.telledex.dpc.persistence.databases.CertificateWithPWDatabase;
import com.telledex.dpc.persistence.entities.CertificateWithPW;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.util.X509Utils;

import java.util.List;
import java.util.Locale;

import org.tinylog.Logger;

/**
 * Supports conventional user certificate installation logic.
 */

public class CertificateInstallLogicSystem {

    /**
     * Starts from a prepared failure carrying CACertInstallationError and returns it unless
     * installCaCert reports true. Only a SecurityException adds a user-facing message; other
     * exceptions are just logged and leave the message empty.
     */
    private static ControllerExecutionResult installCA(Context context, CertificateWithPW certificate){

        Logger.info("Installing CA into user store");

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = DeviceAdminReceiver.getComponentName(context);

        ControllerExecutionResult result = ControllerExecutionResult.failed("",false);
        result.setErrorCode(ErrorCode.CACertInstallationError);

        boolean installed = false;
        try {
            installed = dpm.installCaCert(adminComponent, certificate.getCertificate());

        } catch (SecurityException e) {
            result.setErrorMessage(context.getString(R.string.error_no_permission_CA_install));
        } catch (Exception e){
            Logger.error(e.getMessage());
        }

        if (installed){
            Logger.info("CA was installed successfully: {}", certificate);
            return ControllerExecutionResult.success();
        }else{
            Logger.info("Error during CA installation: {}", certificate);
        }
        return result;
    }

    /**
     * The alias is the lowercase SHA-1 fingerprint of the client certificate, so the same
     * certificate always maps to the same key-pair alias. On failure it returns a non-retriable
     * SCEPCertificateInstallationError, with a message only when the keyguard reports no secure
     * lock screen.
     */
    private static ControllerExecutionResult installSCEP(Context context, CertificateWithPW certificate){

        Logger.info("Installing SCEP certificate into user store");

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = DeviceAdminReceiver.getComponentName(context);

        // Parse certificate
        WiFiConfData data = WiFiConfigurationLogic.parseCertificateData(certificate);

        boolean installed = false;
        try {
            String alias = X509Utils.getCertificateSHA1Fingerprint(data.getClientCertificate(), "").toLowerCase(Locale.ROOT);
            installed = dpm.installKeyPair(adminComponent, data.getPrivateKey(), data.getClientCertificate(), alias);
        } catch (Exception e){
            Logger.error(e.getMessage());
        }

        if (installed){
            Logger.info("SCEP certificate was installed successfully: {}", certificate);
            return ControllerExecutionResult.success();
        }else{
            Logger.info("Error during SCEP certificate installation: {}", certificate);
            ControllerExecutionResult result = ControllerExecutionResult.failed("");
            result.setErrorCode(ErrorCode.SCEPCertificateInstallationError);
            result.setRetriable(false);

            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            boolean isSecured = keyguardManager.isDeviceSecure();
            if(!isSecured) {
                Logger.error("The device is not locked with a pattern, pin or password. Needs to be locked for accessing the keyStore in order to install certificates.");
                result.setErrorMessage(context.getString(R.string.error_certificateInstallation_displayNotSecuredWithPassword));
            }

            return result;
        }
    }

    /**
     * A failing certificate has its database rows deleted, and its result gets a default message
     * naming the profile identifier and entry id when it has none. Later failures replace earlier
     * ones in the returned result. For example, a CA failure followed by a SCEP success still
     * returns the CA failure.
     */
    public static ControllerExecutionResult installStandaloneCertificates(Context context) {
        CertificateWithPWDatabase db = CertificateWithPWDatabase.getInstance(context);
        List<CertificateWithPW> list = db.certificateWithPWDao().getAllWithUsageAndAlreadyUsed("UNKNOWN", false);

        if(!list.isEmpty()) Logger.info("Installing all certificates into user store, which were not linked in any WiFi profile.");

        ControllerExecutionResult success = ControllerExecutionResult.success();

        for (CertificateWithPW certificate : list) {

            // Types other than CA_CERT and SCEP_CERT keep this preset failed result.
            ControllerExecutionResult installResult = ControllerExecutionResult.failed("Certificate type not found.");

            if (certificate.getCertificateType().equals("CA_CERT")) {
                installResult = installCA(context, certificate);
            } else if(certificate.getCertificateType().equals("SCEP_CERT")) {
                installResult = installSCEP(context, certificate);
            }

            if(installResult == null || installResult.getErrorCode() != ErrorCode.OK){
                db.certificateWithPWDao().deleteAllWith(certificate.getProfileIdentifier(), certificate.getProfileEntryId(), certificate.getUid());
                if(installResult.getErrorMessage() == null || installResult.getErrorMessage().isEmpty()){
                    installResult.setErrorMessage("Error during installation of standalone certificate: " + certificate.getProfileIdentifier() + "_" + certificate.getProfileEntryId());
                }
                success = installResult;
            }else{
                // Setting usage to STANDALONE and already-used to true takes the row out of the
                // query above, so a later call does not install it again.
                db.certificateWithPWDao().setCertificateUsage(certificate.getProfileIdentifier(), certificate.getProfileEntryId(), "STANDALONE");
                db.certificateWithPWDao().setIsAlreadyUsed(certificate.getProfileIdentifier(), certificate.getProfileEntryId(), true);
            }

        }

        return success;
    }
}
