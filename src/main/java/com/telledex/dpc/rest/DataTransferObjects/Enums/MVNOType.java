/*
 * MVNO match kinds with integer codes 0 to 3, plus UNDEFINED at -1.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum MVNOType
{
    SPN(0),
    IMSI(1),
    GID(2),
    ICCID(3),
    UNDEFINED(-1);
    private int value;

    MVNOType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
