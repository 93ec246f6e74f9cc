/*
 * Cookie policy choices, each carrying the integer code used in JSON; no constant has code 1.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum SafariCookiesSetting {
    alwaysBlock(0),
    allowfromSitesIVisit(2),
    allowvisitedSitesOnly(3),
    alwaysAllow(4);

    private int value;

    SafariCookiesSetting(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
