/*
 * Holds one Wi-Fi network's settings (SSID, security type, EAP credentials and certificates,
 * static IP, proxy options and delete flags) as a mutable serializable bean that is filled through
 * string or typed setters and read back through getters. The string setters for auth algorithms,
 * group and pairwise ciphers, key management and protocols map lower-cased tokens from
 * WifiConstants onto WifiConfiguration bit indexes in BitSets that only grow. Several getters
 * normalise on read: the BSSID is upper-cased, an empty DNS entry becomes null, the SSID and
 * pre-shared key are wrapped in double quotes, and WEP keys are capped at four.
 */
package com.telledex.dpc.common.model.wifi;

import android.net.wifi.WifiConfiguration;
import android.os.Build;

import com.telledex.dpc.common.Strings;
import com.telledex.dpc.common.legacy.HelperUtils;
import com.telledex.dpc.rest.DataTransferObjects.Enums.WifiNetworkSecurity;
import com.telledex.dpc.rest.DataTransferObjects.Enums.WifiNetworkSecurityEapMethod;

import java.io.Serializable;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;

import org.tinylog.Logger;

/**
 * Setters may run in any order. Apart from setEapUsernameAndDomain, which fills username and
 * domain together, each one touches a single field, so a later call overwrites or adds to what an
 * earlier one stored.
 */
public class WiFiConfData implements Serializable {

    private String ssid;
    /**
     * Stored as given. setBssid refuses null and the text "null", and getBssid upper-cases the
     * value on read.
     */
    private String bssid;
    private boolean hiddenSsid;
    private boolean isActive;
    private int priority;
    private String staticIp;
    private String defaultGateway;
    private String dns1;
    private String dns2;
    private boolean useStaticIP;
    private boolean useStaticProxy;
    private boolean useDynamicProxy;
    private String proxyHost;
    private String proxyPacUrl;
    private int proxyPort;
    /**
     * Not created by the constructor, so it stays null until setProxyExceptions is called.
     */
    private List<String> proxyExceptions;
    private String caCertEntry;
    private String scepEntry;
    private String eapUsername;
    private String eapUserPw;
    private String eapDomain;
    private X509Certificate caCertificate;
    private X509Certificate clientCertificate;
    private PrivateKey privateKey;
    private int networkMaskSuffix;
    private String netmask;
    /**
     * Holds WEP key entries in arrival order, already hex-stripped or quoted by setWepKey. It may
     * hold more than four, but getWepKey returns only the first four.
     */
    private ArrayList<String> wepKey;
    private WifiNetworkSecurity networkSecurityTypeEnum;
    private String presharedKey;

    /**
     * Each BitSet is indexed by the matching WifiConfiguration constant, for example
     * AuthAlgorithm.OPEN. The string setters only set bits, so nothing here is cleared once added.
     */
    private BitSet allowedAuthAlgorithms;
    private BitSet allowedGroupCiphers;
    private BitSet allowedKeyManagement;
    private BitSet allowedPairwiseCiphers;
    private BitSet allowedProtocols;
    private boolean deleteAllSSIDs;
    private boolean deleteSSID;
    private WifiNetworkSecurityEapMethod eapMethod;
    private boolean disableMACRandomisation;

    /**
     * The BitSets and the WEP list are created here so setters and getters never meet null for
     * them. The three boolean assignments repeat Java's default of false.
     */
    public WiFiConfData() {
        allowedAuthAlgorithms = new BitSet();
        allowedGroupCiphers = new BitSet();
        allowedKeyManagement = new BitSet();
        allowedProtocols = new BitSet();
        allowedPairwiseCiphers = new BitSet();
        wepKey = new ArrayList<>();
        useStaticIP = false;
        useStaticProxy = false;
        useDynamicProxy = false;
    }

    public BitSet getAllowedAuthAlgorithms() {
        return allowedAuthAlgorithms;
    }
    public BitSet getAllowedGroupCiphers() { return allowedGroupCiphers; }
    public BitSet getAllowedKeyManagement() {
        return allowedKeyManagement;
    }
    public BitSet getAllowedPairwiseCiphers() {
        return allowedPairwiseCiphers;
    }
    public BitSet getAllowedProtocols() {
        return allowedProtocols;
    }
    /**
     * Returns "" instead of null. Locale.US makes "aa:bb:cc:dd:ee:ff" map to "AA:BB:CC:DD:EE:FF"
     * whatever the device locale.
     */
    public String getBssid() {
        if (bssid == null) return "";
        return bssid.toUpperCase(Locale.US);
    }
    public String getCaCertEntry() {
        return caCertEntry;
    }
    public X509Certificate getCaCertificate() {
        return caCertificate;

    }

    public X509Certificate getClientCertificate() {
        return clientCertificate;
    }

    public String getDefaultGateway() {
        return defaultGateway;
    }

    public boolean getDisableMACRandomisation() {
        return disableMACRandomisation;
    }

    /**
     * Null and empty both come back as null, so callers need only one check before using a DNS
     * server.
     */
    public String getDns1() {
        if (dns1 == null || HelperUtils.equals(dns1, "")) return null;
        return dns1;
    }

    public String getDns2() {
        if (dns2 == null || HelperUtils.equals(dns2, "")) return null;
        return dns2;
    }

    public String getEapDomain() {
        return eapDomain;
    }

    public WifiNetworkSecurityEapMethod getEapMethod() {
        return eapMethod;
    }

    public String getEapUserPw() {
        return eapUserPw;
    }

    public String getEapUsername() {
        return eapUsername;
    }

    public String getNetmask() {
        return netmask;
    }

    public int getNetworkMaskSuffix() {
        return networkMaskSuffix;
    }

    public WifiNetworkSecurity getNetworkSecurityTypeEnum() {
        return networkSecurityTypeEnum;
    }

    public String getPresharedKey() {
        return presharedKey;
    }

    /**
     * Wraps the key in double quotes, so secret becomes "secret". A null key stays null rather
     * than becoming quoted text.
     */
    public String getPresharedKeyWithQuotes() {
        if (presharedKey != null) return "\"" + presharedKey + "\"";
        return null;
    }

    public int getPriority() {
        return priority;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public List<String> getProxyExceptions() {
        return proxyExceptions;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public String getProxyPacUrl() {
        return proxyPacUrl;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getScepEntry() {
        return scepEntry;
    }

    public String getSsid() {
        return ssid;
    }

    /**
     * A null or empty SSID yields "" without quotes; otherwise MyNet becomes "MyNet".
     */
    public String getSsidWithQuotes() {
        if (ssid == null || HelperUtils.equals(ssid, "")) return "";
        return "\"" + ssid + "\"";
    }

    public String getStaticIp() {
        return staticIp;
    }

    /**
     * Caps the result at four entries: with six stored keys only indexes 0 to 3 are copied. With
     * four or fewer, the whole list is returned as a new array.
     */
    public String[] getWepKey() {
        String[] wepArray;
        if (wepKey.size() > 4) {
            wepArray = new String[4];
            for (int i = 0; i < 4; i++) {
                wepArray[i] = wepKey.get(i);
            }
        } else {
            wepArray = wepKey.toArray(new String[wepKey.size()]);
        }
        return wepArray;
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isDeleteAllSSIDs() {
        return deleteAllSSIDs;
    }

    public boolean isDeleteSSID() {
        return deleteSSID;
    }

    public boolean isHiddenSsid() {
        return hiddenSsid;
    }

    public boolean isStaticIPEnabled() {
        return useStaticIP;
    }

    public boolean isUseDynamicProxy() {
        return useDynamicProxy;
    }

    public boolean isUseStaticProxy() {
        return useStaticProxy;
    }

    /**
     * Only ever turns the flag on, and the comparison is case-sensitive: "true" sets it, while
     * "TRUE", "false" or any other text leave the current value. A null argument throws
     * NullPointerException. setActiveAsBool is the only way to clear the flag.
     */
    public void setActive(String isActive) {
        if (isActive.equals(WifiConstants.TRUE))
            this.isActive = true;
    }
    public void setActiveAsBool(boolean active ) {
        this.isActive = active;
    }

    /**
     * Lower-cases the token with Locale.ROOT before comparing, so "OPEN" and "open" both set
     * AuthAlgorithm.OPEN. Unknown tokens are silently ignored, and a null token throws
     * NullPointerException.
     */
    public void setAllowedAuthAlgorithms(String wpaAuthAlg) {
        String lowerCaseWpaAuthAlg = wpaAuthAlg.toLowerCase(Locale.ROOT);
        if (lowerCaseWpaAuthAlg.equals(WifiConstants.OPEN)) allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN) ;
        else if (lowerCaseWpaAuthAlg.equals(WifiConstants.SHARED)) allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED) ;
        else if (lowerCaseWpaAuthAlg.equals(WifiConstants.LEAP)) allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.LEAP) ;
    }

    /**
     * Applies each token in turn. Bits from earlier calls remain, so the result is the union of
     * every list passed in.
     */
    public void setAllowedAuthAlgorithms(List<String> wpaAuthAlgList ) {
        for (String wpaAuthAlg: wpaAuthAlgList) {
            setAllowedAuthAlgorithms(wpaAuthAlg);
        }
    }

    /**
     * Matches the same way as the auth algorithm setter: case-insensitive, with unknown values
     * skipped.
     */
    public void setAllowedGroupCiphers(String wpaGroupCipher) {
        String lowerCaseGroupCipher = wpaGroupCipher.toLowerCase(Locale.ROOT);
        if (lowerCaseGroupCipher.equals(WifiConstants.WEP40)) allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40) ;
        else if (lowerCaseGroupCipher.equals(WifiConstants.WEP104)) allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104) ;
        else if (lowerCaseGroupCipher.equals(WifiConstants.TKIP)) allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP) ;
        else if (lowerCaseGroupCipher.equals(WifiConstants.CCMP)) allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP) ;
    }


    public void setAllowedGroupCiphers(List<String> wpaGroupCipherList) {
        for (String wpaGroupCipher: wpaGroupCipherList) {
            setAllowedGroupCiphers(wpaGroupCipher);
        }
    }

    /**
     * Case-insensitive like the other token setters; an unknown value sets no bit.
     */
    public void setAllowedKeyManagement(String wpaKeyMgmt) {
        String lowerCaseWpaKeyMgmt = wpaKeyMgmt.toLowerCase(Locale.ROOT);

        /* WPA_EAP sets both the IEEE8021X and the WPA_EAP key management bits */
        if (lowerCaseWpaKeyMgmt.equals(WifiConstants.IEEE8021X)) allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X) ;
        else if (lowerCaseWpaKeyMgmt.equals(WifiConstants.NONE)) allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE) ;
        else if (lowerCaseWpaKeyMgmt.equals(WifiConstants.WPA_PSK)) allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK) ;
        else if (lowerCaseWpaKeyMgmt.equals(WifiConstants.WPA_EAP)) {
            allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        }
    }

    public void setAllowedKeyManagement(List<String> wpaKeyMgmtList) {
        for (String wpaKeyMgmt: wpaKeyMgmtList) {
            setAllowedKeyManagement(wpaKeyMgmt);
        }
    }


    /**
     * On API level R and later, a "tkip" token is dropped by the early return, so only the NONE
     * and CCMP bits can be set there. Older releases also accept TKIP.
     */
    public void setAllowedPairwiseCiphers(String wpaPairwiseCipher) {
        String lowerCaseWpaPairwiseCipher = wpaPairwiseCipher.toLowerCase(Locale.ROOT);
        if (lowerCaseWpaPairwiseCipher.equals(WifiConstants.NONE)) allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE) ;
        else if (lowerCaseWpaPairwiseCipher.equals(WifiConstants.TKIP)) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return;
            allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        }
        else if (lowerCaseWpaPairwiseCipher.equals(WifiConstants.CCMP)) allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP) ;
    }

    public void setAllowedPairwiseCiphers(List<String> wpaPairwiseCipherList) {
        for (String  wpaPairwiseCipher: wpaPairwiseCipherList) {
            setAllowedPairwiseCiphers(wpaPairwiseCipher);
        }
    }


    /**
     * Only "wpa" and "rsn", in any case, set a bit; other protocol names are ignored.
     */
    public void setAllowedProtocols(String wpaProtocol) {
        String lowerCaseWpaProtocol = wpaProtocol.toLowerCase(Locale.ROOT);
        if (lowerCaseWpaProtocol.equals(WifiConstants.WPA)) allowedProtocols.set(WifiConfiguration.Protocol.WPA) ;
        else if (lowerCaseWpaProtocol.equals(WifiConstants.RSN)) allowedProtocols.set(WifiConfiguration.Protocol.RSN);
    }

    public void setAllowedProtocols(List<String> wpaProtocolList) {
        for (String wpaProtocol: wpaProtocolList) {
            setAllowedProtocols(wpaProtocol);
        }
    }

    /**
     * Null, or the literal text "null" in any case, is ignored and keeps the earlier value rather
     * than clearing it.
     */
    public void setBssid(String bssid) {
        if (bssid == null || bssid.toLowerCase(Locale.ROOT).equals("null")) return;
        this.bssid = bssid;
    }

    public void setCaCertEntry(String caCertEntry) {
        this.caCertEntry = caCertEntry;
    }

    public void setCaCertificate(X509Certificate caCertificate) {
        this.caCertificate = caCertificate;
    }

    public void setClientCertificate(X509Certificate clientCertificate) {
        this.clientCertificate = clientCertificate;
    }

    public void setDefaultGateway(String defaultGateway) {
        this.defaultGateway = defaultGateway;
    }

    public void setDeleteAllSSIDs(boolean deleteAllSSIDs) {
        this.deleteAllSSIDs = deleteAllSSIDs;
    }

    public void setDeleteSSID(boolean deleteSSID) {
        this.deleteSSID = deleteSSID;
    }

    public void setDisableMACRandomisation(boolean disableMACRandomisation) {
        this.disableMACRandomisation = disableMACRandomisation;
    }

    public void setDns1(String dns1) {
        this.dns1 = dns1;
    }

    public void setDns2(String dns2) {
        this.dns2 = dns2;
    }

    public void setEapMethod(WifiNetworkSecurityEapMethod eapMethod) {
        this.eapMethod = eapMethod;
    }

    public void setEapUserPw(String eapUserPw) {
        this.eapUserPw = eapUserPw;
    }


    /* If no domain is given, a domain appended to the username after a "+" is split off and used instead. */
    public void setEapUsernameAndDomain(String username, String domain) {
        //no domain given, but the username contains the "+" delimiter?
        if (username != null && Strings.isEmptyOrWhitespace(domain) && username.contains("+")) {
            //using regex split to extract the last matching "+" in the username
            String[] usernameValues = username.split("(\\+)(?!.*\\+)");
            // For "user+corp+eu" the split yields ["user+corp", "eu"], so the username keeps any
            // earlier plus signs.
            this.eapUsername = usernameValues[0];
            this.eapDomain = usernameValues[1];
            Logger.info("Workaround for new mandatory domain value was applied. The domain parsed from the username field will be used: " + this.eapDomain);
            return;
        }
        // A non-blank domain, or a username without "+", is stored unchanged. A null username is
        // stored as null.
        this.eapUsername = username;
        this.eapDomain = domain;
    }

    /**
     * Case-insensitive, so "True" gives true. Any other text gives false, and null throws
     * NullPointerException.
     */
    public void setHiddenSsid(String hiddenSsid) {
        this.hiddenSsid = hiddenSsid.toLowerCase(Locale.ROOT).equals(WifiConstants.TRUE);
    }

    public void setHiddenSsidAsBool(boolean hiddenSsid) {
        this.hiddenSsid = hiddenSsid;
    }

    public void setNetMaskSuffix(int netMaskSuffix) {
        this.networkMaskSuffix = netMaskSuffix;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public void setNetworkSecurityTypeEnum(WifiNetworkSecurity networkSecurityTypeEnum) {
        this.networkSecurityTypeEnum = networkSecurityTypeEnum;
    }

    public void setPresharedKey(String presharedKey) {
        this.presharedKey = presharedKey;
    }

    /**
     * Spaces are stripped before parsing, so " 1 0" gives 10. Non-numeric text such as "high"
     * throws NumberFormatException and leaves priority unchanged.
     */
    public void setPriority(String priority) {
        this.priority = Integer.parseInt(priority.replace(" ", ""));
    }

    public void setPriorityAsInt(int priority) {
        this.priority = priority;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public void setProxyExceptions(List<String> proxyExceptions) {
        this.proxyExceptions = proxyExceptions;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPacUrl(String proxyHostSecond) {
        this.proxyPacUrl = proxyHostSecond;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * Writes the same field as setScepEntry, so the two spellings behave identically.
     */
    public void setSCEPEntry(String entry) {
        this.scepEntry = entry;
    }
    public void setScepEntry(String scepEntry) {
        this.scepEntry = scepEntry;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setStaticIPEnabled(boolean useStaticIP) {
        this.useStaticIP = useStaticIP;
    }

    public void setStaticIp(String staticIp) {
        this.staticIp = staticIp;
    }

    public void setUseDynamicProxy(boolean useDynamicProxy) {
        this.useDynamicProxy = useDynamicProxy;
    }

    public void setUseStaticProxy(boolean useStaticProxy) {
        this.useStaticProxy = useStaticProxy;
    }

    /**
     * A value starting with "0x" is stored with every "0x" removed, so "0x1A2B3C4D5E" becomes
     * 1A2B3C4D5E. Anything else is stored inside double quotes, so abc12 becomes "abc12". Null is
     * ignored.
     */
    public void setWepKey(String value) {
        if (value == null) return;

        if (value.startsWith("0x"))
            wepKey.add(value.replace("0x", ""));
        else
            wepKey.add("\"" + value + "\"");
    }

    /**
     * Lists the identity, addressing and proxy fields but leaves out presharedKey, eapUserPw, the
     * WEP keys, privateKey and the certificates, so those values do not appear in the output.
     */
    @Override
    public String toString() {
        return "WiFiConfData{" +
                "ssid='" + ssid + '\'' +
                ", hiddenSsid=" + hiddenSsid +
                ", isActive=" + isActive +
                ", staticIp='" + staticIp + '\'' +
                ", networkSecurityTypeEnum=" + networkSecurityTypeEnum +
                ", proxyHost='" + proxyHost + '\'' +
                ", proxyPort=" + proxyPort +
                ", proxyExceptions=" + proxyExceptions +
                ", useStaticIP=" + useStaticIP +
                ", useStaticProxy=" + useStaticProxy +
                ", caCertEntry='" + caCertEntry + '\'' +
                ", eapUsername='" + eapUsername + '\'' +
                ", eapMethod=" + eapMethod +
                '}';
    }
}
