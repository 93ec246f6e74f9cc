/*
 * Proxy configuration modes none, manual and auto, coded 0, 1 and 2.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum ProxyTypes
{
    none(0),
    manual(1),
    auto(2);

    private int value;

    ProxyTypes(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
