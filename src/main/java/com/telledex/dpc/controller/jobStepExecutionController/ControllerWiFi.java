/*
 * Installs and removes Wi-Fi network configurations that arrive as JobstepWifiSettingConfiguration
 * job steps. Both directions turn the step into WiFiConfData through WiFiConfigurationLogic and
 * clear any pending database entry with the same profile identifier and entry id. An EAP network
 * whose method is not TLS is not applied directly. Its configuration is stored in the
 * WiFiConfDataWrapper database, a periodic CheckDismissedWiFiConfigWorker is scheduled, and a
 * notification receives the row id. Every other case is applied at once, and each path, including
 * failures, ends in convertAndSaveResult.
 */
package com.telledex.dpc.controller.jobStepExecutionController;

import android.content.Context;

import com.telledex.dpc.common.NotificationUtil;
import com.telledex.dpc.common.Strings;
import com.telledex.dpc.common.legacy.HelperUtils;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.common.model.wifi.WiFiConfData;
import com.telledex.dpc.controller.constants.NotificationEnum;
import com.telledex.dpc.controller.logic.WiFiConfigurationLogic;
import com.telledex.dpc.persistence.daos.CertificateWithPWDao;
import com.telledex.dpc.persistence.daos.WiFiConfDataWrapperDAO;
import com.telledex.dpc.persistence.databases.CertificateWithPWDatabase;
import com.telledex.dpc.persistence.databases.WiFiConfDataWrapperDatabase;
import com.telledex.dpc.persistence.entities.WiFiConfDataWrapper;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.Enums.WifiNetworkSecurity;
import com.telledex.dpc.rest.DataTransferObjects.Enums.WifiNetworkSecurityEapMethod;
import com.telledex.dpc.rest.DataTransferObjects.JobStepInstanceAndroid;
import com.telledex.dpc.rest.DataTransferObjects.JobstepWifiSettingConfiguration;
import com.telledex.dpc.workers.CheckDismissedWiFiConfigWorker;

import java.io.IOException;
import java.util.Locale;

import org.tinylog.Logger;

public class ControllerWiFi extends AbstractProfileInstallController
{
    /**
     * FactoryForController uses this class as the key that routes Wi-Fi setting job steps to this
     * controller.
     */
    static final Class SUPPORTED_JOBSTEP_CLASS_INSTALL = JobstepWifiSettingConfiguration.class;

    public ControllerWiFi(Context context)
    {
        super(context);
    }

    /**
     * The steps run in a fixed order: the earlier pending entry is deleted and certificate usage
     * is tagged before the PAC check, so a step rejected for a missing PAC URL has already cleared
     * its previous pending entry. Any exception becomes ErrorCode.WifiConfiguration, with the
     * exception message as DetailedError.
     */
    @Override
    protected ControllerExecutionResult installJobStep(JobStepInstanceAndroid jobStepInstance)
    {
        JobstepWifiSettingConfiguration jobstepWifiSettingConfiguration = (JobstepWifiSettingConfiguration) jobStepInstance;
        AndroidJobstepResult result;
        try
        {
            WiFiConfigurationLogic wiFiConfigurationLogic = new WiFiConfigurationLogic(context);
            WiFiConfData wiFiConfData = wiFiConfigurationLogic.wrapToWifiConfData(jobstepWifiSettingConfiguration);
            // The old entry for this profile and entry id is deleted before a new one may be
            // inserted below, so a reinstall does not stack a second row for the same entry.
            deleteConfigAndResetNotification(jobstepWifiSettingConfiguration);
            setWiFiFlagForCertificates(context, wiFiConfData, jobstepWifiSettingConfiguration.profileIdentifier);

            // Dynamic proxy needs a PAC URL that is neither empty nor only whitespace; otherwise
            // the thrown exception lands in the catch below.
            if (wiFiConfData.isUseDynamicProxy() && Strings.isEmptyOrWhitespace(wiFiConfData.getProxyPacUrl()))
            {
                throw new Exception("PAC-URL is missing for automatic proxy configuration. The PAC-URL is mandatory for Android Enterprise devices.");
            }

            // Only the three EAP security types can lead to the stored-config path; any other type
            // goes to the else branch and is applied directly.
            if (wiFiConfData.getNetworkSecurityTypeEnum() == WifiNetworkSecurity.eap_wpa
                    || wiFiConfData.getNetworkSecurityTypeEnum() == WifiNetworkSecurity.eap_wpa2
                    || wiFiConfData.getNetworkSecurityTypeEnum() == WifiNetworkSecurity.eap_wpa3)
            {
                // TLS authenticates with certificates, so no password is needed and the config is
                // applied at once; every other EAP method waits for user input.
                if (wiFiConfData.getEapMethod() == WifiNetworkSecurityEapMethod.TLS)
                {
                    Logger.info("New EAP WiFi without user interaction");
                    result = wiFiConfigurationLogic.applyWiFiConfiguration(context, jobstepWifiSettingConfiguration.profileIdentifier, wiFiConfData);
                }
                else
                {
                    Logger.info("New EAP WiFi with user interaction - saving config to DB, since user has to enter password manually.");

                    // The permission check runs before anything is stored, and a non-OK result
                    // returns at once, so no row, worker or notification is created. When it
                    // passes, this OK result is what the step reports, even though the network
                    // itself is not configured yet.
                    result = wiFiConfigurationLogic.checkWifiControlPermission(true);
                    if (result.ErrorCodeForStep != ErrorCode.OK) return convertAndSaveResult(result, false);

                    long id = WiFiConfDataWrapperDatabase.getInstance(context).wiFiConfDataWrapperDAO().insert(new WiFiConfDataWrapper(jobstepWifiSettingConfiguration.profileIdentifier, jobstepWifiSettingConfiguration.profileEntryId, wiFiConfData));

                    // deleteConfigAndResetNotification stops this worker once the table holds no
                    // rows.
                    CheckDismissedWiFiConfigWorker.schedulePeriodic(context, 60*60);
                    NotificationUtil.launchWiFiConfigurationNotification(context, jobstepWifiSettingConfiguration.profileIdentifier, wiFiConfData, id);
                }
            }
            else
            {
                Logger.info("New personal WiFi (without user interaction)");
                result = wiFiConfigurationLogic.applyWiFiConfiguration(context, jobstepWifiSettingConfiguration.profileIdentifier, wiFiConfData);
            }
        }
        catch (Exception e)
        {
            Logger.error("InstallJobStep for JobstepWifiSettingConfiguration failed with exception: {}", e.getMessage());
            Logger.debug(HelperUtils.getStackTraceAsString(e));
            result = new AndroidJobstepResult();
            result.ErrorCodeForStep = ErrorCode.WifiConfiguration;
            result.DetailedError = e.getMessage();
        }
        return convertAndSaveResult(result, false);
    }

    /**
     * The network is removed first and the pending entry cleared only afterwards. If removal
     * throws, the pending entry and its notification stay, and the result carries
     * ErrorCode.ErrorUninstallingProfile.
     */
    @Override
    protected ControllerExecutionResult uninstallJobStep(JobStepInstanceAndroid jobStepInstance)
    {
        JobstepWifiSettingConfiguration jobstepWifiSettingConfiguration = (JobstepWifiSettingConfiguration) jobStepInstance;
        AndroidJobstepResult result;
        try
        {
            WiFiConfigurationLogic wiFiConfigurationLogic = new WiFiConfigurationLogic(context);
            WiFiConfData wiFiConfData = wiFiConfigurationLogic.wrapToWifiConfData(jobstepWifiSettingConfiguration);

            result = wiFiConfigurationLogic.removeWiFiConfiguration(context, jobstepWifiSettingConfiguration.profileIdentifier, wiFiConfData, true);

            deleteConfigAndResetNotification(jobstepWifiSettingConfiguration);
        }
        catch (Exception e)
        {
            Logger.error(e, "Uninstall of JobstepWifiSettingConfiguration failed with exception");
            result = new AndroidJobstepResult();
            result.ErrorCodeForStep = ErrorCode.ErrorUninstallingProfile;
            result.DetailedError = e.getMessage();
        }
        return convertAndSaveResult(result, false);
    }

    /**
     * Deletes every stored pending config that matches both profileIdentifier and profileEntryId;
     * if none matched, nothing else happens. Otherwise it cancels the Wi-Fi notification, calls
     * showNotificationIfConfigPending, and stops the periodic worker when the table is empty.
     * Errors are logged and the database instance is closed, and nothing is rethrown.
     */
    private void deleteConfigAndResetNotification(JobstepWifiSettingConfiguration jobstepWifiSettingConfiguration) throws IOException
    {
        WiFiConfDataWrapperDatabase wiFiConfDataWrapperDatabase = WiFiConfDataWrapperDatabase.getInstance(context);
        WiFiConfDataWrapperDAO wiFiConfDataWrapperDAO = wiFiConfDataWrapperDatabase.wiFiConfDataWrapperDAO();
        try
        {
            //delete a non-dismissed wifi config entry
            int countDeleted = wiFiConfDataWrapperDAO.deleteAllWith(jobstepWifiSettingConfiguration.profileIdentifier, jobstepWifiSettingConfiguration.profileEntryId);

            if (countDeleted > 0)
            {
                Logger.info("Deleted pending WiFi config from DB for profile: " + jobstepWifiSettingConfiguration.profileIdentifier);
                NotificationUtil.cancel(context, NotificationEnum.WIFI_CONFIGURATION.getId());

                WiFiConfigurationLogic.showNotificationIfConfigPending(context);

                if (wiFiConfDataWrapperDAO.getCount() == 0)
                    CheckDismissedWiFiConfigWorker.stopPeriodicWork(context);
            }
        }
        catch (Exception e)
        {
            Logger.error(e, "deleteConfigAndResetNotification failed with exception");
            wiFiConfDataWrapperDatabase.close();
        }
    }

    /**
     * Tags the CA and client (SCEP) certificate entries with usage "WIFI" for this profile. An
     * entry is skipped when it is null, empty or the all-zero identifier string. Any other entry
     * is upper-cased with Locale.US before it is stored, so an id given in lower case is matched
     * in upper case.
     */
    private void setWiFiFlagForCertificates(Context context, WiFiConfData wiFiConfData, String profileIdentifier)
    {
        CertificateWithPWDao certificateWithPWDao = CertificateWithPWDatabase.getInstance(context).certificateWithPWDao();

        String caCertEntry = wiFiConfData.getCaCertEntry();
        if (caCertEntry != null && !caCertEntry.equals("") && !caCertEntry.equals("00000000-0000-0000-0000-000000000000"))
        {
            certificateWithPWDao.setCertificateUsage(profileIdentifier, caCertEntry.toUpperCase(Locale.US), "WIFI");
            Logger.debug("WiFi profile '" + profileIdentifier + "' contains CA");
        }

        String clientCertEntry = wiFiConfData.getScepEntry();
        if (clientCertEntry != null && !clientCertEntry.equals("") && !clientCertEntry.equals("00000000-0000-0000-0000-000000000000"))
        {
            certificateWithPWDao.setCertificateUsage(profileIdentifier, clientCertEntry.toUpperCase(Locale.US), "WIFI");
            Logger.debug("WiFi profile '" + profileIdentifier + "' contains SCEP certificate");
        }
    }
}
