/*
 * VPN protocol choices, each tied to an integer code from 1 to 3.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum VpnType {
    PPTP(1),
    IPSecXauthPSK(2),
    L2TPIPSecPSK(3);

    private int value;

    VpnType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
