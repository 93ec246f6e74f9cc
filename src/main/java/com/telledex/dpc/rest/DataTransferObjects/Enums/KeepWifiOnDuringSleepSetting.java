/*
 * Wi-Fi sleep settings, each tied to the integer code its serializer writes: 0, 1 or 2.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum KeepWifiOnDuringSleepSetting {
    never(0),
    onlyWhenPluggedIn(1),
    always(2);

    private int value;

    KeepWifiOnDuringSleepSetting(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
