/*
 * EAP methods for Wi-Fi, numbered 0 to 4 in declaration order; the serializer writes this number
 * to JSON.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum WifiNetworkSecurityEapMethod {
    PEAP_MSCHAPv2(0),
    TLS(1),
    TTLS_MSCHAPv2(2),
    TTLS_ClientCert_MSCHAPv2(3),
    TTLS_PAP(4);

    private int value;

    WifiNetworkSecurityEapMethod(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
