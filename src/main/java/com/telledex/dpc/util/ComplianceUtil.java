/*
 * Fetches the device's compliance state from the server, caches the result in preferences, and
 * refreshes icons for apps named in app-related incidents. loadComplianceData loads the client
 * certificate, queries GetComplianceState, optionally replaces the body with locally built demo
 * JSON, and saves the raw incident list and the derived state. It then passes the same controller
 * and saved JSON to loadMissingAppsIcons. A missing certificate, a failed request or a body
 * without Data ends in INDETERMINABLE, which is also saved so the stored state reflects the latest
 * attempt. Requests run synchronously through executeForString, so these calls belong off the UI
 * thread.
 */
package com.telledex.dpc.util;

import android.content.Context;
import android.util.Base64;

import com.androidnetworking.common.ANResponse;
import com.telledex.dpc.common.GsonUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.controller.http.DataTransferController;
import com.telledex.dpc.controller.logic.CertificateInstallLogicPrivate;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ComplianceRuleOrIncidentType;
import com.telledex.dpc.rest.DataTransferObjects.Enums.RequestStatus;
import com.telledex.dpc.rest.DataTransferObjects.Enums.RequestType;
import com.telledex.dpc.rest.DataTransferObjects.GenericRequestResult;
import com.telledex.dpc.rest.DataTransferObjects.IncidentApp;
import com.telledex.dpc.rest.DataTransferObjects.IncidentInformation;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.security.KeyStore;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.tinylog.Logger;

public class ComplianceUtil {

    /**
     * INDETERMINABLE means no usable answer was obtained. UNKNOWN is different: it is a state the
     * server itself reported.
     */
    public enum ComplianceState {
        COMPLIANT,
        NOT_COMPLIANT,
        UNKNOWN,
        INDETERMINABLE
    }

    /**
     * Key looked up in the response's Data map; the incident list is read separately under its own
     * key.
     */
    public static final String COMPLIANCE_STATE = "ComplianceState";
    public static final String DESIRED_APP_NAME = "Bartoso Office";
    public static final String DESIRED_APP_PACKAGE_NAME = "com.bartoso.office";

    /**
     * Builds a fixed response body with three incidents, type codes 1, 5 and 4, each timestamped
     * on yesterday's date at a fixed time. The description texts are English when the default
     * locale's display language name contains "English", and German otherwise.
     */
    private static String getDemoData() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        Date yesterday = new Date(calendar.getTimeInMillis());
        // Despite its name, today holds yesterday's date in year-month-day form, because the
        // calendar was moved back one day above.
        String today = dateFormat.format(yesterday);

        String jailBreakTimestamp = String.format("%sT10:17:29.199Z", today);
        String batteryTimestamp = String.format("%sT12:32:25.774Z", today);
        String missingAppTimestamp = String.format("%sT10:37:10.126Z", today);
        String jailBrokenText;
        String missingAppText;

        if(Locale.getDefault().getDisplayLanguage().contains("English")) {
            jailBrokenText = "A manipulation of the firmware, a so-called jailbreak, was detected on your device.\nPlease restore your device using an official firmware or contact your system administrator.";
            missingAppText = "Please install the app 'Bartoso Office'.";
        } else {
            jailBrokenText = "Auf Ihrem Ger\u00e4t wurde eine Manipulation der Firmware, ein sogenannter Jailbreak, festgestellt.\nBitte stellen Sie ihr Ger\u00e4t mit einer offiziellen Firmware wieder her, oder wenden Sie sich an Ihren Systemadministrator.";
            missingAppText = "Bitte installieren Sie die App 'Bartoso Office'.";
        }

        String demoDataJSON = "{\n" +
                "\t\"Status\": \"Success\",\n" +
                "\t\"RequestType\": \"GetComplianceState\",\n" +
                "\t\"RequestId\": null,\n" +
                "\t\"Version\": 1,\n" +
                "\t\"Data\": {\n" +
                "\t\t\"ComplianceState\": \"NotCompliant_Severe\",\n" +
                "\t\t\"IncidentInformation\": [\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"Type\": 1,\n" +
                "\t\t\t\t\"Description\": \"" + jailBrokenText + "\",\n" +
                "\t\t\t\t\"ViolatedRuleIdentifier\": \"36233431-6c7b-4c97-b45f-18aa5012e780\",\n" +
                "\t\t\t\t\"Timestamp\": \"" + jailBreakTimestamp + "\",\n" +
                "\t\t\t\t\"Apps\": [],\n" +
                "\t\t\t\t\"Dates\": [],\n" +
                "\t\t\t\t\"GeofenceViolations\": []\n" +
                "\t\t\t},\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"Type\": 5,\n" +
                "\t\t\t\t\"Description\": \"\",\n" +
                "\t\t\t\t\"ViolatedRuleIdentifier\": \"d3fe5fea-c54e-4159-baf1-2870c647ed62\",\n" +
                "\t\t\t\t\"Timestamp\": \"" + batteryTimestamp + "\",\n" +
                "\t\t\t\t\"Apps\": [],\n" +
                "\t\t\t\t\"Dates\": [\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"Type\": \"HWInventory\",\n" +
                "\t\t\t\t\t\t\"LastUpdate\": \"11.01.2019 13:08:39\",\n" +
                "\t\t\t\t\t\t\"RequiredUpdateTime\": \"1\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"GeofenceViolations\": []\n" +
                "\t\t\t},\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"Type\": 4,\n" +
                "\t\t\t\t\"Description\": \"" + missingAppText + "\",\n" +
                "\t\t\t\t\"ViolatedRuleIdentifier\": \"24bc53fd-9f31-4948-8a36-176abce0340b\",\n" +
                "\t\t\t\t\"Timestamp\": \"" + missingAppTimestamp + "\",\n" +
                "\t\t\t\t\"Apps\": [\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"Name\": \"Bartoso Office\",\n" +
                "\t\t\t\t\t\t\"InventoryName\": \"Bartoso Office\",\n" +
                "\t\t\t\t\t\t\"BundleIdentifier\": \"com.bartoso.office\",\n" +
                "\t\t\t\t\t\t\"Version\": \"\",\n" +
                "\t\t\t\t\t\t\"TargetVersion\": \"\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"Dates\": [],\n" +
                "\t\t\t\t\"GeofenceViolations\": []\n" +
                "\t\t\t}\n" +
                "\t\t]\n" +
                "\t}\n" +
                "}";

        return demoDataJSON;
    }

    public static ComplianceState loadComplianceData(Context context) {
        Logger.info("Load compliance data");
        CertificateInstallLogicPrivate certificateInstallLogic = new CertificateInstallLogicPrivate(context);
        KeyStore.Entry clientCertEntry = certificateInstallLogic.loadClientCertEntryFromPrivateKeyStore();

        PreferencesUtil preferencesUtil = new PreferencesUtil(context);

        if(clientCertEntry != null) {
            // The server address is passed as a supplier reading from preferences rather than as a
            // fixed string.
            DataTransferController dataTransferController = new DataTransferController(() -> preferencesUtil.get("server_address"), clientCertEntry);
            ANResponse<String> response = dataTransferController.queryServer(RequestType.GetComplianceState, null).executeForString();

            if(response.isSuccess())
            {
                String jsonString = response.getResult();
                // Demo mode still needs a successful real request, because only the response body
                // is replaced.
                if(preferencesUtil.getBoolean("compliance_demo_mode"))
                    jsonString = getDemoData();

                Logger.trace(jsonString);
                GenericRequestResult genericResult = GsonUtil.fromJson(jsonString, GenericRequestResult.class);
                // A body that parses but lacks Data falls through to the INDETERMINABLE path
                // below.
                if(genericResult != null && genericResult.Data != null) {
                    // Re-serializes the generic Data entry to JSON text so it can be saved in
                    // preferences and later parsed into typed IncidentInformation objects. A
                    // missing key serializes as "null".
                    String incidentInformationJson = new Gson().toJson(genericResult.Data.get("IncidentInformation"));

                    preferencesUtil.save("COMPLIANCE_LAST_RECEIVED_INCIDENTS_JSON", incidentInformationJson);

                    ComplianceState complianceState = getComplianceState(genericResult);
                    preferencesUtil.save("COMPLIANCE_LAST_COMPLIANCE_STATE", complianceState.name());

                    // Runs after both values are saved, so an exception while fetching icons
                    // leaves the new state and incidents already stored.
                    loadMissingAppsIcons(context, dataTransferController, incidentInformationJson);

                    return complianceState;
                } else {
                    Logger.error("Error while trying to load compliance data from server. Response is null");
                }
            }
        }

        // Reached when there is no client certificate, the request fails, or the body has no Data.
        ComplianceState complianceState = ComplianceState.INDETERMINABLE;
        preferencesUtil.save("COMPLIANCE_LAST_COMPLIANCE_STATE", complianceState.name());
        return complianceState;
    }

    private static ComplianceState getComplianceState(GenericRequestResult result) {
        Logger.trace("ProcessNewResult: {}", result);
        // A non-success Status gives INDETERMINABLE. "Compliant" and "ComplianceInactive" both
        // count as COMPLIANT, "Unknown" maps to UNKNOWN, and any other value, such as the demo's
        // "NotCompliant_Severe", becomes NOT_COMPLIANT.
        if (result != null && result.Status.equals(RequestStatus.Success)) {
            Logger.info("Successfully received compliance incident information");
            if (result.Data.get(COMPLIANCE_STATE).equals("Compliant") || result.Data.get(COMPLIANCE_STATE).equals("ComplianceInactive")){
                return ComplianceState.COMPLIANT;
            }
            else if(result.Data.get(COMPLIANCE_STATE).equals("Unknown")) {
                return ComplianceState.UNKNOWN ;
            }
            else {
                return ComplianceState.NOT_COMPLIANT;
            }
        }
        Logger.info("Error getting compliance information");
        return ComplianceState.INDETERMINABLE;
    }

    private static void loadMissingAppsIcons(Context context,
                                               DataTransferController dataTransferController,
                                               String incidentInformationJson) {
        // Parses the JSON saved just before. A "null" string, as produced when Data had no
        // incident list, parses to null and is treated as an empty list, so nothing is fetched.
        List<IncidentInformation> incidentInformationList = GsonUtil.fromJson(incidentInformationJson, new TypeToken<ArrayList<IncidentInformation>>(){}.getType());
        if(incidentInformationList == null) {
            incidentInformationList = new ArrayList<IncidentInformation>();
        }

        for(IncidentInformation incident : incidentInformationList) {
            // Only these four app-related types are checked for apps; other incident types are
            // skipped without looking at their Apps list.
            if(incident.Type == ComplianceRuleOrIncidentType.BlacklistedApp
                    || incident.Type == ComplianceRuleOrIncidentType.WhitelistedApp
                    || incident.Type == ComplianceRuleOrIncidentType.MissingApp
                    || incident.Type == ComplianceRuleOrIncidentType.InvalidVersionApp) {

                for(IncidentApp app : incident.Apps) {
                    // check age of icon:
                    Calendar cal = Calendar.getInstance();
                    // The cutoff is one month before now. An icon cached after it is reused, and
                    // an absent or older icon is fetched again.
                    cal.add(Calendar.MONTH, -1);
                    Date cutOffDate = cal.getTime();

                    Date lastModified = IconCache.getLastModified(context, app.BundleIdentifier);

                    if(lastModified == null || lastModified.before(cutOffDate)) {
                        HashMap<String, Object> addParameters = new HashMap<>();
                        addParameters.put("BundleIdentifier", app.BundleIdentifier);

                        // One blocking request per stale icon. A failed response is skipped
                        // without logging, and the icon stays stale, so the next load tries it
                        // again.
                        ANResponse<String> response = dataTransferController.queryServer(RequestType.GetAppIcon, addParameters).executeForString();
                        if (response.isSuccess()) {
                            GenericRequestResult genericRequestResult =
                                    GsonUtil.fromJson(response.getResult(), GenericRequestResult.class);

                            // A body without Data and a Data map without AppIcon both lead to the
                            // debug log instead of caching.
                            String appIconBase64 = (genericRequestResult != null && genericRequestResult.Data != null)
                                    ? (String)genericRequestResult.Data.get("AppIcon") : null;

                            // A decoding exception propagates out of loadComplianceData and skips
                            // the remaining apps.
                            if(appIconBase64 != null) {
                                // Malformed input throws IllegalArgumentException instead of
                                // returning null.
                                byte[] icon = Base64.decode(appIconBase64, Base64.DEFAULT);

                                if (icon != null) {
                                    // Stored under the same bundle identifier that the age check
                                    // above reads with getLastModified.
                                    IconCache.putIcon(context, app.BundleIdentifier, icon);

                                }
                            } else {
                                Logger.debug("Server did not return AppIcon for " + app.BundleIdentifier);
                            }
                        }
                    }
                }
            }
        }
    }

}
