/*
 * Three-state scanning setting; notManaged has code 0, disabled 1 and enabled 2.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum ScanningForDeceptiveAppsSetting {
    notManaged(0),
    disabled(1),
    enabled(2);

    private int value;

    ScanningForDeceptiveAppsSetting(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
