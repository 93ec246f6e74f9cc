/*
 * Maps each APN authentication choice to a fixed integer code, with UNDEFINED at -1, outside the
 * 0–3 range.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum APNAuthenticationType
{
    NONE(0),
    PAP(1),
    CHAP(2),
    PAP_OR_CHAP(3),
    UNDEFINED(-1);

    private int value;

    APNAuthenticationType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
