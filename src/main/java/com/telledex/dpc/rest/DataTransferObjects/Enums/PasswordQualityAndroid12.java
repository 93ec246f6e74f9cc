/*
 * A four-level password quality scale, high through none as codes 1 to 4, with unknown at -1.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum PasswordQualityAndroid12 {
    high(1),
    medium(2),
    low(3),
    none(4),
    unknown(-1);

    private int value;

    PasswordQualityAndroid12(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
