package com.telledex.dpc.controller.logic;

import android.Manifest;
import android.content.Context;
import android.net.MacAddress;
import android.net.ProxyInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;

import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.NotificationUtil;
import com.telledex.dpc.common.PermissionUtil;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.common.Strings;
import com.telledex.dpc.common.model.wifi.WiFiConfData;
import com.telledex.dpc.common.model.wifi.WifiConstants;
import com.telledex.dpc.persistence.daos.CertificateWithPWDao;
import com.telledex.dpc.persistence.databases.CertificateWithPWDatabase;
import com.telledex.dpc.persistence.databases.WiFiConfDataWrapperDatabase;
import com.telledex.dpc.persistence.entities.CertificateWithPW;
import com.telledex.dpc.persistence.entities.WiFiConfDataWrapper;
import com.telledex.dpc.persistence.entities.WiFiSuggestionsInstalled;
import com.telledex.dpc.rest.DataTransferObjects.AndroidEnterpriseWifiSpecificConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ProxyTypes;
import com.telledex.dpc.rest.DataTransferObjects.Enums.WifiNetworkSecurity;
import com.telledex.dpc.rest.DataTransferObjects.GenericWifiSettings;
import com.telledex.dpc.rest.DataTransferObjects.JobstepWifiSettingConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.SpecificConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.WifiConfigurationInventory;
import com.telledex.dpc.util.X509Utils;
import com.telledex.dpc.wrapper.AndroidJobstepResultWrapper;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.tinylog.Logger;

/**
 * Installs, removes and lists the WiFi networks of WiFi profiles. The device owner (and any owner
 * below Android 11) adds configured networks; a profile owner from Android 11 on adds network
 * suggestions, which are recorded in the WiFiSuggestionsInstalled database.
 */
public class WiFiConfigurationLogic {

    private static final String NO_ENTRY = "00000000-0000-0000-0000-000000000000";

    private final Context context;
    private final Factory factory;
    private final WifiManager wifiManager;

    public WiFiConfigurationLogic(Context context) {
        this.context = context;
        this.factory = new Factory(context);
        this.wifiManager = factory.getWifiManager();
    }

    /**
     * Maps the WiFi settings of the job step to a WiFiConfData. The EAP password is not sent by
     * the server; the user enters it on the WiFi configuration screen.
     */
    public WiFiConfData wrapToWifiConfData(JobstepWifiSettingConfiguration jobstep) {
        GenericWifiSettings settings = jobstep.genericWifiConfiguration.wifiSettings;
        WiFiConfData data = new WiFiConfData();
        data.setSsid(settings.ssid);
        data.setHiddenSsidAsBool(settings.invisibleNetwork);
        data.setActiveAsBool(settings.automaticConnect);
        data.setNetworkSecurityTypeEnum(settings.networkSecurityType);
        data.setCaCertEntry(settings.caCertEntry);
        data.setScepEntry(settings.scepEntry);

        // WEP uses key management NONE with open and shared authentication. All WPA variants start
        // as WPA_PSK, and addConfiguredNetwork switches WPA3 to SAE from Android 10 on. Every
        // other security type is treated as EAP and carries no password.
        switch (settings.networkSecurityType) {
            case none:
                data.setAllowedKeyManagement(WifiConstants.NONE);
                break;
            case wep:
                data.setAllowedKeyManagement(WifiConstants.NONE);
                data.setAllowedAuthAlgorithms(Arrays.asList(WifiConstants.OPEN, WifiConstants.SHARED));
                data.setWepKey(settings.password);
                break;
            case wpa:
            case wpa2:
            case wpa3:
                data.setAllowedKeyManagement(WifiConstants.WPA_PSK);
                data.setPresharedKey(settings.password);
                break;
            default:
                data.setAllowedKeyManagement(WifiConstants.WPA_EAP);
                data.setEapMethod(settings.eapMethod);
                data.setEapUsernameAndDomain(settings.eapUsername, settings.eapDomain);
                break;
        }

        // A proxy is set only when useProxy is on and the type is manual or auto; any other type
        // leaves the network without a proxy.
        if (settings.useProxy && settings.proxyType == ProxyTypes.manual) {
            data.setUseStaticProxy(true);
            data.setProxyHost(settings.proxyHost);
            // A blank port becomes 0, and a port that is not a number throws NumberFormatException
            // to the caller.
            data.setProxyPort(Strings.isEmptyOrWhitespace(settings.proxyPort) ? 0 : Integer.parseInt(settings.proxyPort.trim()));
        } else if (settings.useProxy && settings.proxyType == ProxyTypes.auto) {
            data.setUseDynamicProxy(true);
            data.setProxyPacUrl(settings.proxyPacUrl);
        }

        // If several Android specific configurations are present, the last one wins.
        for (SpecificConfiguration specificConfiguration : jobstep.genericWifiConfiguration.specificConfigurations) {
            if (specificConfiguration instanceof AndroidEnterpriseWifiSpecificConfiguration) {
                AndroidEnterpriseWifiSpecificConfiguration androidSettings = (AndroidEnterpriseWifiSpecificConfiguration) specificConfiguration;
                data.setBssid(androidSettings.bssid);
                data.setStaticIPEnabled(androidSettings.useStaticIP);
                data.setDisableMACRandomisation(androidSettings.disableMACRandomisation);
                if (!Strings.isEmptyOrWhitespace(androidSettings.proxyExceptions)) {
                    List<String> exceptions = new ArrayList<>();
                    // For example, "host1, host2;;host3" becomes ["host1", "host2", "host3"].
                    for (String exception : androidSettings.proxyExceptions.split("[,;]")) {
                        if (!exception.trim().isEmpty()) exceptions.add(exception.trim());
                    }
                    data.setProxyExceptions(exceptions);
                }
            }
        }
        return data;
    }

    /**
     * Installs the network. The certificates linked by the profile (CA and client certificate of
     * an EAP network) are read from the certificate database of the same profile.
     */
    public AndroidJobstepResult applyWiFiConfiguration(Context context, String profileIdentifier, WiFiConfData data) throws Exception {
        // The permission is checked before anything is read or installed.
        AndroidJobstepResult result = checkWifiControlPermission(true);
        if (result.ErrorCodeForStep != ErrorCode.OK) return result;

        // Apps can set a static IP only through hidden platform API, which newer Android versions block
        if (data.isStaticIPEnabled()) {
            // This returns before any certificate is read or any network is touched.
            return result(ErrorCode.WiFiStaticIpFailedIncompatibleAndroidVersion, "A static IP address cannot be configured on Android " + Build.VERSION.RELEASE);
        }

        // Only EAP networks load certificates. A linked certificate that is missing or unreadable
        // throws to the caller.
        if (data.getAllowedKeyManagement().get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
            loadCertificates(profileIdentifier, data);
        }

        if (usesNetworkSuggestions()) {
            return addNetworkSuggestion(data);
        }
        return addConfiguredNetwork(data);
    }

    /**
     * The special app access "Wi-Fi control" must not be denied to add or remove networks.
     */
    public AndroidJobstepResult checkWifiControlPermission(boolean install) {
        if (factory.getApOpsUtil().isSpecialWifiControlPermissionAllowedOrDefault()) {
            return result(ErrorCode.OK, null);
        }
        Logger.warn("The special app access 'Wi-Fi control' is denied");
        return result(install ? ErrorCode.WiFiNoControlPermissionInstall : ErrorCode.WiFiNoControlPermissionUninstall,
                "The special app access 'Wi-Fi control' is denied to the app.");
    }

    /**
     * Removes the network from the device.
     * @param checkPermissions check the Wi-Fi control permission and the location access first
     */
    public AndroidJobstepResult removeWiFiConfiguration(Context context, String profileIdentifier, WiFiConfData data, boolean checkPermissions) {
        if (checkPermissions) {
            AndroidJobstepResult controlResult = checkWifiControlPermission(false);
            if (controlResult.ErrorCodeForStep != ErrorCode.OK) return controlResult;
            AndroidJobstepResultWrapper locationResult = checkLocationPermissions(true);
            if (locationResult.ErrorCodeForStep != ErrorCode.OK) return locationResult;
        }

        // A profile owner on Android 11 or later removes suggestions; every other case removes
        // configured networks.
        boolean removed = usesNetworkSuggestions() ? removeNetworkSuggestions(data) : removeConfiguredNetworks(data);
        if (!removed) {
            return result(ProvisioningStateUtil.isProfileOwnerTelledexDPC(context) ? ErrorCode.WiFiDeleteFailedForWorkProfile : ErrorCode.ErrorUninstallingProfile,
                    "WiFi '" + data.getSsid() + "' of profile '" + profileIdentifier + "' could not be removed.");
        }
        Logger.info("WiFi '{}' of profile '{}' removed", data.getSsid(), profileIdentifier);
        return result(ErrorCode.OK, null);
    }

    /**
     * On Android 10 and 11 the SSIDs of configured networks are only readable with location
     * turned on and the location permissions granted.
     */
    public AndroidJobstepResultWrapper checkLocationPermissions(boolean backgroundAccess) {
        // The check applies only from API 29 (Android 10) up to, but not including, API 31
        // (Android 12); every other version returns OK.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new AndroidJobstepResultWrapper(ErrorCode.OK, null);
        }
        if (!factory.getLocationManager().isLocationEnabled()) {
            return new AndroidJobstepResultWrapper(ErrorCode.WiFiNoLocationGlobalUninstall, "Location is turned off on the device, WiFi networks cannot be read.");
        }
        PermissionUtil permissionUtil = factory.getPermissionUtil();
        if (!permissionUtil.checkSelfPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return new AndroidJobstepResultWrapper(ErrorCode.WiFiNoFineLocationWPUninstall, "The permission ACCESS_FINE_LOCATION is not granted, WiFi networks cannot be read.");
        }
        // Background location is required only when the caller asks for it.
        if (backgroundAccess && !permissionUtil.checkSelfPermissionGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            return new AndroidJobstepResultWrapper(ErrorCode.WiFiNoLocationBackgroundPermissionUninstall, "The permission ACCESS_BACKGROUND_LOCATION is not granted, WiFi networks cannot be read.");
        }
        return new AndroidJobstepResultWrapper(ErrorCode.OK, null);
    }

    /**
     * Lists the networks configured on the device.
     */
    public ArrayList<WifiConfigurationInventory> collectWifiConfigurations() {
        ArrayList<WifiConfigurationInventory> inventoryList = new ArrayList<>();
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // A null list from the system yields an empty inventory.
        if (configuredNetworks == null) return inventoryList;

        for (WifiConfiguration configuration : configuredNetworks) {
            WifiConfigurationInventory inventory = new WifiConfigurationInventory();
            inventory.SSID = configuration.SSID;
            inventory.BSSID = configuration.BSSID;
            inventory.hidden = configuration.hiddenSSID;
            inventory.priority = configuration.priority;
            // The status and the names below are looked up by index in the platform's string
            // tables.
            inventory.status = WifiConfiguration.Status.strings[configuration.status];
            addNames(inventory.allowedAuthAlogrithms, configuration.allowedAuthAlgorithms, WifiConfiguration.AuthAlgorithm.strings);
            addNames(inventory.allowedGroupCiphers, configuration.allowedGroupCiphers, WifiConfiguration.GroupCipher.strings);
            addNames(inventory.allowedKeyManagement, configuration.allowedKeyManagement, WifiConfiguration.KeyMgmt.strings);
            addNames(inventory.allowedPairwiseCiphers, configuration.allowedPairwiseCiphers, WifiConfiguration.PairwiseCipher.strings);
            addNames(inventory.allowedProtocols, configuration.allowedProtocols, WifiConfiguration.Protocol.strings);
            inventoryList.add(inventory);
        }
        return inventoryList;
    }

    /**
     * Lists the networks as the profile owner of a work profile sees them; throws when location
     * access is missing, so that the caller falls back to the networks of the stored profiles.
     */
    public ArrayList<WifiConfigurationInventory> collectWifiConfigurationsWorkProfile(Context context) throws Exception {
        AndroidJobstepResultWrapper locationResult = checkLocationPermissions(true);
        if (locationResult.ErrorCodeForStep != ErrorCode.OK) {
            // The message of the exception is the LegacyError of the location check.
            throw new Exception(locationResult.LegacyError);
        }
        return collectWifiConfigurations();
    }

    /**
     * Shows the WiFi configuration notification for the first configuration that waits for the
     * user's password. Runs database queries: not on the main thread.
     */
    public static void showNotificationIfConfigPending(Context context) {
        List<WiFiConfDataWrapper> pending = WiFiConfDataWrapperDatabase.getInstance(context).wiFiConfDataWrapperDAO().getAll();
        // Only the first pending configuration gets a notification; the others wait.
        if (pending.isEmpty()) {
            Logger.debug("No pending WiFi configuration");
            return;
        }
        WiFiConfDataWrapper first = pending.get(0);
        Logger.info("{} WiFi configuration(s) pending, showing notification", pending.size());
        NotificationUtil.launchWiFiConfigurationNotification(context, first.getProfileIdentifier(), first.getWiFiConfData(), first.getUid());
    }

    /**
     * Reads a stored certificate: a CA certificate (DER or PEM) becomes the CA certificate, a SCEP
     * certificate (PKCS12 with its password) the client certificate and private key of the result.
     */
    public static WiFiConfData parseCertificateData(CertificateWithPW certificate) {
        WiFiConfData data = new WiFiConfData();
        // Only the CA type is read as an X.509 certificate; every other type is read as PKCS12.
        if (CertificateWithPW.CERT_TYPE_CA.equals(certificate.getCertificateType())) {
            data.setCaCertificate(X509Utils.getCertificate(certificate.getCertificate()));
            return data;
        }
        try {
            // A null password is used as an empty password.
            char[] password = certificate.getCertPassword() == null ? new char[0] : certificate.getCertPassword().toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(certificate.getCertificate()), password);
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // The first alias with a key entry supplies both the key and the certificate;
                // later entries are ignored.
                if (keyStore.isKeyEntry(alias)) {
                    data.setPrivateKey((PrivateKey) keyStore.getKey(alias, password));
                    data.setClientCertificate((X509Certificate) keyStore.getCertificate(alias));
                    break;
                }
            }
        } catch (Exception e) {
            Logger.error(e, "Could not read the PKCS12 certificate {}", certificate);
        }
        return data;
    }

    private boolean usesNetworkSuggestions() {
        // Network suggestions are used only by a profile owner from Android 11 (API 30) on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ProvisioningStateUtil.isProfileOwnerTelledexDPC(context);
    }

    private void loadCertificates(String profileIdentifier, WiFiConfData data) throws Exception {
        CertificateWithPWDao dao = CertificateWithPWDatabase.getInstance(context).certificateWithPWDao();
        CertificateWithPW caCertificate = findCertificate(dao, profileIdentifier, data.getCaCertEntry());
        if (caCertificate != null) {
            data.setCaCertificate(parseCertificateData(caCertificate).getCaCertificate());
        }
        CertificateWithPW clientCertificate = findCertificate(dao, profileIdentifier, data.getScepEntry());
        if (clientCertificate != null) {
            WiFiConfData parsed = parseCertificateData(clientCertificate);
            // A client certificate is only usable together with its private key, so both must be
            // present.
            if (parsed.getClientCertificate() == null || parsed.getPrivateKey() == null) {
                throw new Exception("The certificate '" + data.getScepEntry() + "' linked in WiFi profile '" + profileIdentifier + "' could not be read.");
            }
            data.setClientCertificate(parsed.getClientCertificate());
            data.setPrivateKey(parsed.getPrivateKey());
        }
    }

    private CertificateWithPW findCertificate(CertificateWithPWDao dao, String profileIdentifier, String entry) throws Exception {
        // A blank entry or NO_ENTRY means no certificate is linked, and nothing is loaded.
        if (Strings.isEmptyOrWhitespace(entry) || entry.equals(NO_ENTRY)) return null;
        // The entry is upper-cased with Locale.US so the lookup does not depend on the device
        // locale. Only the first row of the result is used.
        List<CertificateWithPW> certificates = dao.getNewestByProfileIdentifierAndEntryID(profileIdentifier, entry.toUpperCase(Locale.US));
        if (certificates.isEmpty()) {
            throw new Exception("The certificate '" + entry + "' linked in WiFi profile '" + profileIdentifier + "' is not installed.");
        }
        return certificates.get(0);
    }

    private WifiEnterpriseConfig buildEnterpriseConfig(WiFiConfData data) {
        WifiEnterpriseConfig enterpriseConfig = factory.getWifiEnterpriseConfig();
        // Any EAP method not listed explicitly is configured as TTLS with MSCHAPv2.
        switch (data.getEapMethod()) {
            case PEAP_MSCHAPv2:
                enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
                enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
                break;
            case TLS:
                enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
                break;
            case TTLS_PAP:
                enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
                enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.PAP);
                break;
            default:
                enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
                enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
                break;
        }
        enterpriseConfig.setIdentity(data.getEapUsername());
        // The password is set only after the user has entered it; otherwise it is left unset.
        if (data.getEapUserPw() != null) enterpriseConfig.setPassword(data.getEapUserPw());
        if (!Strings.isEmptyOrWhitespace(data.getEapDomain())) enterpriseConfig.setDomainSuffixMatch(data.getEapDomain());
        if (data.getCaCertificate() != null) enterpriseConfig.setCaCertificate(data.getCaCertificate());
        // The key entry is set only when a client certificate was loaded, which in practice means
        // TLS.
        if (data.getClientCertificate() != null) enterpriseConfig.setClientKeyEntry(data.getPrivateKey(), data.getClientCertificate());
        return enterpriseConfig;
    }

    private AndroidJobstepResult addConfiguredNetwork(WiFiConfData data) {
        WifiConfiguration configuration = new WifiConfiguration();
        // WifiConfiguration expects a plain-text SSID inside double quotes.
        configuration.SSID = data.getSsidWithQuotes();
        if (!data.getBssid().isEmpty()) configuration.BSSID = data.getBssid();
        configuration.hiddenSSID = data.isHiddenSsid();
        // The BitSets are cloned so that the WPA3 change below does not alter the sets held by
        // data.
        configuration.allowedKeyManagement = (BitSet) data.getAllowedKeyManagement().clone();
        configuration.allowedAuthAlgorithms = (BitSet) data.getAllowedAuthAlgorithms().clone();

        WifiNetworkSecurity security = data.getNetworkSecurityTypeEnum();
        if (security == WifiNetworkSecurity.wep) {
            String[] wepKeys = data.getWepKey();
            // The WEP keys are copied into the configuration's fixed key slots, and slot 0 is the
            // transmit key.
            System.arraycopy(wepKeys, 0, configuration.wepKeys, 0, wepKeys.length);
            configuration.wepTxKeyIndex = 0;
        } else if (security == WifiNetworkSecurity.wpa || security == WifiNetworkSecurity.wpa2 || security == WifiNetworkSecurity.wpa3) {
            configuration.preSharedKey = data.getPresharedKeyWithQuotes();
            // From Android 10 on, WPA3 replaces WPA_PSK with SAE as the only key management.
            if (security == WifiNetworkSecurity.wpa3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                configuration.allowedKeyManagement.clear();
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.SAE);
            }
        } else if (data.getAllowedKeyManagement().get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
            configuration.enterpriseConfig = buildEnterpriseConfig(data);
        }

        if (data.isUseStaticProxy()) {
            List<String> exceptions = data.getProxyExceptions() == null ? Collections.emptyList() : data.getProxyExceptions();
            configuration.setHttpProxy(ProxyInfo.buildDirectProxy(data.getProxyHost(), data.getProxyPort(), exceptions));
        } else if (data.isUseDynamicProxy()) {
            configuration.setHttpProxy(ProxyInfo.buildPacProxy(Uri.parse(data.getProxyPacUrl())));
        }
        // RANDOMIZATION_NONE needs Android 13 (API 33); on older versions the system default is
        // kept.
        if (data.getDisableMACRandomisation() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            configuration.setMacRandomizationSetting(WifiConfiguration.RANDOMIZATION_NONE);
        }

        // A network installed before under the same SSID is replaced
        removeConfiguredNetworks(data);
        // addNetwork returns -1 when the system refuses the configuration. The result of the
        // removal above does not stop the add.
        int networkId = wifiManager.addNetwork(configuration);
        if (networkId == -1) {
            return result(ErrorCode.WifiConfiguration, "WiFi '" + data.getSsid() + "' was refused by the system.");
        }
        // false enables the network without forcing a switch away from the current connection.
        if (data.isActive()) wifiManager.enableNetwork(networkId, false);
        Logger.info("WiFi '{}' added with network id {}", data.getSsid(), networkId);
        return result(ErrorCode.OK, null);
    }

    private boolean removeConfiguredNetworks(WiFiConfData data) {
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        boolean allRemoved = true;
        // A null list counts as nothing to remove.
        if (configuredNetworks == null) return true;
        for (WifiConfiguration configuration : configuredNetworks) {
            // The match uses the quoted SSID and, when data has one, the BSSID ignoring case. A
            // blank BSSID matches every network with that SSID.
            if (data.getSsidWithQuotes().equals(configuration.SSID)
                    && (data.getBssid().isEmpty() || data.getBssid().equalsIgnoreCase(configuration.BSSID))) {
                // removeNetwork is called before && so that every match is tried even after an
                // earlier failure.
                allRemoved = wifiManager.removeNetwork(configuration.networkId) && allRemoved;
            }
        }
        return allRemoved;
    }

    private AndroidJobstepResult addNetworkSuggestion(WiFiConfData data) {
        WifiNetworkSuggestion.Builder builder = factory.getWifiNetworkSuggestionBuilder()
                .setSsid(data.getSsid())
                .setIsHiddenSsid(data.isHiddenSsid());
        // MacAddress.fromString throws IllegalArgumentException for a malformed BSSID.
        if (!data.getBssid().isEmpty()) builder.setBssid(MacAddress.fromString(data.getBssid()));

        switch (data.getNetworkSecurityTypeEnum()) {
            case none:
                break;
            case wep:
                // This returns before any existing suggestion is removed.
                return result(ErrorCode.WifiConfiguration, "WEP networks cannot be configured in a work profile.");
            case wpa:
            case wpa2:
                builder.setWpa2Passphrase(data.getPresharedKey());
                break;
            case wpa3:
                builder.setWpa3Passphrase(data.getPresharedKey());
                break;
            case eap_wpa3:
                builder.setWpa3EnterpriseConfig(buildEnterpriseConfig(data));
                break;
            default:
                builder.setWpa2EnterpriseConfig(buildEnterpriseConfig(data));
                break;
        }
        if (data.isUseStaticProxy() || data.isUseDynamicProxy()) {
            Logger.warn("The proxy of WiFi '{}' is not applied: network suggestions have no proxy", data.getSsid());
        }

        // Earlier suggestions for the same SSID are removed first, so the new one replaces them.
        removeNetworkSuggestions(data);
        int status = wifiManager.addNetworkSuggestions(Collections.singletonList(builder.build()));
        if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
            return result(ErrorCode.WifiConfiguration, "WiFi suggestion '" + data.getSsid() + "' was refused by the system, status " + status);
        }
        // The database row is written only after the system has accepted the suggestion.
        WiFiSuggestionsInstalled installed = new WiFiSuggestionsInstalled();
        installed.setSsid(data.getSsid());
        installed.setBssid(data.getBssid());
        factory.getWiFiSuggestionsInstalledDAO().insert(installed);
        Logger.info("WiFi '{}' added as network suggestion", data.getSsid());
        return result(ErrorCode.OK, null);
    }

    private boolean removeNetworkSuggestions(WiFiConfData data) {
        List<WifiNetworkSuggestion> matching = new ArrayList<>();
        for (WifiNetworkSuggestion suggestion : wifiManager.getNetworkSuggestions()) {
            // Suggestions are matched by SSID only, so every suggestion for that SSID is removed
            // whatever its BSSID.
            if (data.getSsid().equals(suggestion.getSsid())) matching.add(suggestion);
        }
        // An empty list passed to removeNetworkSuggestions removes all of the app's suggestions,
        // so the call is made only when there are matches.
        int status = matching.isEmpty() ? WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS : wifiManager.removeNetworkSuggestions(matching);
        // The database rows are deleted even when the system refuses the removal.
        factory.getWiFiSuggestionsInstalledDAO().deleteEntriesWith(data.getSsid(), data.getBssid());
        return status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS;
    }

    private static void addNames(ArrayList<String> names, BitSet bits, String[] strings) {
        // Set bits beyond the end of the name table are skipped. For example, bits {1, 3} with 3
        // names add only strings[1].
        for (int i = bits.nextSetBit(0); i >= 0 && i < strings.length; i = bits.nextSetBit(i + 1)) {
            names.add(strings[i]);
        }
    }

    private static AndroidJobstepResult result(ErrorCode errorCode, String detailedError) {
        AndroidJobstepResult result = new AndroidJobstepResult();
        result.ErrorCodeForStep = errorCode;
        result.DetailedError = detailedError;
        // Only failures carry a message, so only they are logged.
        if (detailedError != null) Logger.error(detailedError);
        return result;
    }
}
