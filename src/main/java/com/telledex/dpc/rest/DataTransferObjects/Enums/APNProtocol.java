/*
 * Assigns each APN protocol an integer code, with UNDEFINED at -1 and the rest running from 0 to
 * 3.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum APNProtocol
{
    IP(0),
    IPv6(1),
    IPv4v6(2),
    PPP(3),
    UNDEFINED(-1);

    private int value;

    APNProtocol(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
