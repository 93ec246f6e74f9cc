package com.telledex.dpc.rest.DataTransferObjects.Enums;

/**
 * Numeric values are the wire form and must stay stable for serialization.
 */
public enum WP81KeyProtectionType {
    Invalid(0),
    TPMWithPin(1),
    TPM(2),
    OS(3);

    private int value;

    WP81KeyProtectionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
