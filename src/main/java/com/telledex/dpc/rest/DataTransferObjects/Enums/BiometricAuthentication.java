/*
 * Biometric authentication states coded 0 to 3, with Unknown as 0 and NotAvailable as 3.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum BiometricAuthentication
{
    Unknown(0),
    Active(1),
    Inactive(2),
    NotAvailable(3);

    private int value;

    BiometricAuthentication(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
