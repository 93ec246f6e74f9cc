/*
 * Gives each APN IP type a fixed integer code, 0 to 3, matching declaration order.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum APNIPType
{
    IPv4(0),
    IPv6(1),
    IPv4v6(2),
    IPv4v6xlat(3);

    private int value;

    APNIPType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
