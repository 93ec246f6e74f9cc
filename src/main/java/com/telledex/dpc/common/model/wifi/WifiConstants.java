/*
 * Provides lower-case string tokens that WiFiConfData compares configuration input against, plus
 * some other flag and field names. The token setters in WiFiConfData lower-case input with
 * Locale.ROOT before comparing, so these values must stay lower-case to match.
 */
package com.telledex.dpc.common.model.wifi;

public class WifiConstants {

    /**
     * setActive compares against this case-sensitively, while setHiddenSsid lower-cases its input
     * first.
     */
    public static final String TRUE = "true";
    public static final String CURRENT = "current";
    public static final String STATICIP = "staticip";
    public static final String DEFAULTGATEWAY = "defaultgateway";
    public static final String RSN = "rsn";
    public static final String SHARED = "shared";
    public static final String LEAP = "leap";
    public static final String WPA = "wpa";
    public static final String WPA_PSK = "wpa_psk";
    public static final String WPA_EAP = "wpa_eap";
    public static final String IEEE8021X = "ieee8021x";
    public static final String WEP40 = "wep40";
    public static final String WEP104 = "wep104";
    public static final String TKIP = "tkip";
    public static final String CCMP = "ccmp";
    /**
     * Used for both key management and pairwise cipher matching, so "none" sets KeyMgmt.NONE in
     * one and PairwiseCipher.NONE in the other.
     */
    public static final String NONE = "none";



    public static final String ENABLED = "enabled";
    public static final String DISABLED = "disabled";

    public static final String OPEN = "open";
    /**
     * These hold the same texts as CCMP, NONE and TKIP above.
     */
    public static final String CCMP_PW = "ccmp";
    public static final String NONE_PW = "none";
    public static final String TKIP_PW = "tkip";

}
