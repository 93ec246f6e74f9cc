/*
 * Handles certificate job steps that either record a CA certificate in CertificateWithPWDatabase
 * or drive a server CA rollover through files in the app's private storage. Install first deletes
 * every stored row for the step's profile identifier and upper-cased entry id. It then either
 * stores the decoded certificate as a CA_CERT row or, for a rollover, writes the new certificate
 * to rolloverServerCert.cer. Uninstall of a rollover copies rolloverServerCert.cer over
 * serverCert.cer and deletes it. Otherwise it removes the entry's STANDALONE certificates from the
 * device CA store through DevicePolicyManager and then deletes the entry's rows. Both rollover
 * stages act only when the current serverCert.cer has an issuer name containing bmd certificate
 * authority.
 */
package com.telledex.dpc.controller.jobStepExecutionController;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Base64;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.R;
import com.telledex.dpc.common.FileUtil;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.persistence.databases.CertificateWithPWDatabase;
import com.telledex.dpc.persistence.entities.CertificateWithPW;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.GenericCertificateSettings;
import com.telledex.dpc.rest.DataTransferObjects.JobStepInstanceAndroid;
import com.telledex.dpc.rest.DataTransferObjects.JobstepCertificateInstallation;
import com.telledex.dpc.util.X509Utils;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.tinylog.Logger;

public class ControllerCertificate extends AbstractProfileInstallController {
    /**
     * Package-private, unlike the public constants in the other controllers, so only code in this
     * package can read it.
     */
    static final Class SUPPORTED_JOBSTEP_CLASS_INSTALL = JobstepCertificateInstallation.class;

    public ControllerCertificate(Context applicationContext) {
        super(applicationContext);
    }

    /**
     * Writes the rollover server certificate provided by the MDM to 'rolloverServerCert.cer'
     * in the private file system this app is using.
     */
    private ControllerExecutionResult InstallRolloverCA(JobstepCertificateInstallation step) {
        FileUtil fileUtil = new FileUtil(context);

        try {
            // The current server certificate is read only to inspect its issuer; an IOException
            // anywhere in this method becomes CACertInstallationError.
            InputStream is = fileUtil.readStreamFromFile("serverCert.cer");
            byte[] byteArray = ByteStreams.toByteArray(is);
            is.close();

            // The issuer name is lower-cased with Locale.ROOT before the substring test, so its
            // casing does not matter. The certificate text from the job step is Base64-decoded
            // with DEFAULT flags, so the rollover file holds raw bytes.
            String issuerDN = X509Utils.getCertificate(byteArray).getIssuerDN().getName();

            String message;
            // Only write the new one if the old certificate was issued by the bmd certificate authority
            if (issuerDN.toLowerCase(Locale.ROOT).contains("bmd certificate authority")) {
                // save certificate to 'rolloverServerCert.cer'
                fileUtil.saveToFile("rolloverServerCert.cer", Base64.decode(step.genericCertificateConfiguration.certificateSettings.certificateFile, Base64.DEFAULT));
                message = "Wrote new CA to serverCert.cer";
            } else {
                message = "Did not save the rollover CA, because it seems that you are using a ThirdParty CA";
            }

            Logger.info(message);

            // Skipping because of a different issuer is only logged; the step still reports
            // success.
            return convertAndSaveResult(null, false);
        } catch (IOException e) {
            Logger.error(e, "Error while trying to install the rollover certificate");
            return convertAndSaveResult(ErrorCode.CACertInstallationError, "There was an error while trying to install the rollover certificate.");
        }
    }

    /**
     * Copies the rollover CA to the 'serverCert.cer' and deletes the 'rolloverServerCert.cer'.
     */
    private ControllerExecutionResult SwitchToRolloverCA() {
        FileUtil fileUtil = new FileUtil(context);

        try {
            // read old certificate
            InputStream stream = fileUtil.readStreamFromFile("serverCert.cer");
            byte[] byteArray = ByteStreams.toByteArray(stream);
            stream.close();

            String issuerDN = X509Utils.getCertificate(byteArray).getIssuerDN().getName();

            String message;
            // Only switch if the old certificate was issued by the bmd certificate authority
            if (issuerDN.toLowerCase(Locale.ROOT).contains("bmd certificate authority")) {

                // read rollover certificate
                InputStream rolloverStream = fileUtil.readStreamFromFile("rolloverServerCert.cer");
                // A null stream from readStreamFromFile means there is no rollover file; the
                // switch is skipped and the step still succeeds.
                if (rolloverStream != null) {
                    // The rollover bytes are written to serverCert.cer before
                    // rolloverServerCert.cer is deleted, so an IOException while saving leaves the
                    // rollover file in place.
                    byte[] rolloverCertificate = ByteStreams.toByteArray(rolloverStream);
                    rolloverStream.close();

                    // write new certificate to 'serverCert.cer'
                    fileUtil.saveToFile("serverCert.cer", rolloverCertificate);
                    Logger.info("Wrote rollover CA to serverCert.cer");

                    // delete 'rolloverServerCert.cer'
                    fileUtil.deleteFile("rolloverServerCert.cer");
                    message = "Deleted rolloverServerCert.cer - The rollover process is finished now.";
                } else {
                    message = "Didn't switch to rollover certificate, because it didn't exist.";
                }
            } else {
                message = "Did not save the rollover CA, because it seems that you are using a ThirdParty CA";
            }

            Logger.info(message);

            // Every branch that does not throw reports success, including both skip cases.
            return convertAndSaveResult(null, false);
        } catch (IOException e) {
            Logger.error(e, "Error while trying to install the rollover certificate");
            return convertAndSaveResult(ErrorCode.CACertInstallationError, "There was an error while trying to install the rollover certificate.");
        }
    }

    @Override
    protected ControllerExecutionResult installJobStep(JobStepInstanceAndroid jobStep) {
        final JobstepCertificateInstallation step = (JobstepCertificateInstallation) jobStep;
        // Upper-casing with Locale.US matches the keys that uninstallJobStep builds the same way,
        // so rows stored here are found again there.
        final String entryId = step.profileEntryId.toUpperCase(Locale.US);

        // Remove existing anchors for this step
        CertificateWithPWDatabase db = CertificateWithPWDatabase.getInstance(context);
        // Clearing first means a repeated install leaves at most one row per profile identifier
        // and entry id; the count afterwards is only logged.
        db.certificateWithPWDao().deleteAllWith(step.profileIdentifier, entryId);
        int remainingCount = db.certificateWithPWDao().getCount(step.profileIdentifier, entryId);
        Logger.debug("Number of certificates in database after clear all with profileEntryID '{}': {} (must be 0)", entryId, remainingCount);

        GenericCertificateSettings settings = step.genericCertificateConfiguration.certificateSettings;
        String certificate = settings.certificateFile;
        // The rollover branch returns after the rows were cleared, so the entry keeps no database
        // row.
        if (settings.isCertificateRollover) {
            // CA Rollover process
            return InstallRolloverCA(step);
        } else {
            // Add the new anchor
            byte[] decodedCertificate = Base64.decode(certificate, Base64.DEFAULT);
            // Rows stored here have an empty password string and usage "CA_CERT".
            CertificateWithPW cert = new CertificateWithPW(step.profileIdentifier, entryId, decodedCertificate, "", false, "CA_CERT");
            db.certificateWithPWDao().insert(cert);
            Logger.info("Added certificate to database: {}", cert);

            return convertAndSaveResult(null, false);
        }
    }

    @Override
    protected ControllerExecutionResult uninstallJobStep(JobStepInstanceAndroid jobStep) {
        // The policy manager and admin component are fetched before the rollover test but are only
        // used in the removal loop below.
        final DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        final ComponentName mAdminComponentName = DeviceAdminReceiver.getComponentName(context);
        final JobstepCertificateInstallation uninstall = (JobstepCertificateInstallation) jobStep;
        GenericCertificateSettings settings = uninstall.genericCertificateConfiguration.certificateSettings;
        // A rollover uninstall works on files only and leaves the database untouched.
        if (settings.isCertificateRollover) {
            return SwitchToRolloverCA();
        }

        // Query DB for the standalone certificates of the given step
        CertificateWithPWDatabase db = CertificateWithPWDatabase.getInstance(context);

        // Only rows whose usage is STANDALONE are removed from the system trust store.
        List<CertificateWithPW> certificatesWithPW = db
                .certificateWithPWDao()
                .getByProfileIdentifierAndEntryIDAndUsage(uninstall.profileIdentifier, uninstall.profileEntryId.toUpperCase(Locale.US), "STANDALONE");

        Logger.info("{} CA certificate(s) will be removed from the system", certificatesWithPW.size());

        // Remove every certificate returned from the DB from the system trust anchor store
        for (CertificateWithPW certificateWithPW : certificatesWithPW) {
            try {
                mDPM.uninstallCaCert(mAdminComponentName, certificateWithPW.getCertificate());
            } catch (SecurityException e) {

                // The first SecurityException ends the step: certificates already uninstalled stay
                // removed, and no rows are deleted.
                return ControllerExecutionResult.failed(context.getString(R.string.error_no_permission_CA_uninstall), false);
            }
        }

        // Delete the certificates from the DB afterwards
        int remainingCount = db.certificateWithPWDao().getCount(uninstall.profileIdentifier, uninstall.profileEntryId.toUpperCase(Locale.US));
        // This count covers all rows of the entry, whatever their usage, which is the set that
        // deleteAllWith removes next.
        Logger.debug("{} CA certificate(s) will be removed from the DB", remainingCount);
        db.certificateWithPWDao().deleteAllWith(uninstall.profileIdentifier, uninstall.profileEntryId.toUpperCase(Locale.US));

        return convertAndSaveResult(null, false);
    }

}
