/*
 * Wi-Fi security modes numbered 0 to 7 in declaration order; each number is the value used in
 * JSON.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum WifiNetworkSecurity {
    none(0),
    wep(1),
    wpa(2),
    wpa2(3),
    eap_wpa(4),
    eap_wpa2(5),
    wpa3(6),
    eap_wpa3(7);

    private int value;

    WifiNetworkSecurity(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
